// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth): wraps a Google ID
// token into an AuthCredential.
package com.google.firebase.auth

object GoogleAuthProvider {
    /**
     * accessToken is dropped here, while the SDK's credential keeps it.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
