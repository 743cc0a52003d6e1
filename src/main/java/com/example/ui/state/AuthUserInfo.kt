/*
 * Immutable value holding a required uid string and an email that may be null.
 */
package com.example.ui.state

data class AuthUserInfo(
    val uid: String,
    val email: String?
)
