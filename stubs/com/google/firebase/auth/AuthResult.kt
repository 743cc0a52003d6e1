// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth): the result of
// signInWithCredential, which the app only awaits.
package com.google.firebase.auth

class AuthResult internal constructor()
