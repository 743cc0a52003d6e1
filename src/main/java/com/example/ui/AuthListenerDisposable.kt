/*
 * Compose calls dispose when this effect leaves composition or restarts, which unregisters the
 * auth listener.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

/** Disposable that removes a FirebaseAuth state listener */
internal class AuthListenerDisposable(
    private val authInstance: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    /**
     * Removal needs the same listener instance that was registered.
     */
    override fun dispose() = authInstance.removeAuthStateListener(listener)
}
