// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): the credential handed to
// FirebaseAuth.signInWithCredential; here it carries the Google ID token.
package com.google.firebase.auth

class AuthCredential internal constructor(
    internal val idToken: String?,
)
