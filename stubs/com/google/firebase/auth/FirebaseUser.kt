// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): the signed-in account.
package com.google.firebase.auth

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
)
