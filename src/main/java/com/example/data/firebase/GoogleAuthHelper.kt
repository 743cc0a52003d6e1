package com.example.data.firebase

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.example.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

object GoogleAuthHelper {
    private const val TAG = "Auth"

    /**
     * Runs the interactive Google Sign-In flow in a coroutine launched in [scope]
     * and signs in to Firebase Auth with the resulting Google ID token.
     */
    fun onGoogleSignInClicked(
        context: Context,
        credentialManager: CredentialManager,
        scope: CoroutineScope,
        onAuthSuccess: () -> Unit,
        onAuthError: (String) -> Unit,
        onAuthCancelled: () -> Unit = {}
    ) {
        // A missing resource reports an error and returns before any coroutine is launched.
        val webClientId = try {
            context.getString(R.string.default_web_client_id)
        } catch (e: Exception) {
            onAuthError("Google Sign-In configuration missing: default_web_client_id not found.")
            return
        }

        // Obtain the required Activity reference to launch the system credential UI.
        val activity = context as? Activity
        // An application or service context fails here because the credential UI needs an
        // Activity.
        if (activity == null) {
            onAuthError("Unable to launch Google Sign-In without an active Activity.")
            return
        }

        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId).build()
        val signInRequest = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

        // Every callback runs on the dispatcher of scope.
        scope.launch {
            try {
                // 1. Trigger the system credential UI
                val response = credentialManager.getCredential(activity, signInRequest)

                // 2. Extract the Google ID token credential
                val credential = response.credential
                // Any other credential type is reported through onAuthError and never reaches
                // Firebase.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val idToken = googleIdTokenCredential.idToken

                    // 3. Exchange the ID token for a Firebase authentication credential
                    val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)

                    // 4. Sign in to Firebase
                    Firebase.auth.signInWithCredential(firebaseCredential).await()

                    onAuthSuccess()
                } else {
                    onAuthError("Unexpected credential type returned by Google Sign-In.")
                }
            } catch (e: GetCredentialCancellationException) {
                Log.w(TAG, "Google Sign-In flow cancelled or dismissed: ${e.message}", e)
                onAuthCancelled()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Google Sign-In failed", e)
                // Falls back to a fixed message when the exception has none.
                onAuthError(e.localizedMessage ?: "Google Sign-In failed. Local records remain safe.")
            }
        }
    }

    /**
     * Clears both the system's active credential state and the local Firebase authentication session.
     * Runs under [NonCancellable] so the sign-out is not interrupted by cancellation of [scope].
     */
    fun signOut(
        credentialManager: CredentialManager,
        scope: CoroutineScope,
        onSignOutComplete: () -> Unit = {}
    ) {
        scope.launch {
            withContext(NonCancellable) {
                try {
                    // Clear the system's active credential state
                    try {
                        // A failure here is only logged, and the Firebase sign-out below still
                        // runs.
                        credentialManager.clearCredentialState(ClearCredentialStateRequest())
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to clear credential state: ${e.message}")
                    }
                } finally {
                    // Clear the Firebase local session
                    try {
                        Firebase.auth.signOut()
                    } catch (e: Exception) {
                        Log.w(TAG, "Firebase signOut encountered error: ${e.message}")
                    }
                    // Once the coroutine has started, this is always called, even if both steps
                    // failed or scope was cancelled meanwhile.
                    onSignOutComplete()
                }
            }
        }
    }
}
