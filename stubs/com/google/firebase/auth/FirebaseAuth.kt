// Stand-in for com.google.firebase.auth.FirebaseAuth and the Firebase.auth extension (Firebase
// Auth, a cloud service that cannot be reached here): a plain sign-in that takes the user from the
// Google ID token's own claims and tells the registered AuthStateListeners.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /**
     * Unlike the SDK, registering does not call the listener at once with the current state.
     */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * Signs in as the user named by the ID token's "sub" (uid) and "email" claims. The token is
     * not verified. A token without a readable payload or "sub" gives a failed task.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            userFromIdToken(credential.idToken)
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        // Listeners run on the calling thread, not on the main thread as in the SDK.
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun userFromIdToken(idToken: String?): FirebaseUser {
        val payload = idToken?.split('.')?.getOrNull(1)
            ?: throw IllegalArgumentException("The supplied auth credential is malformed: no ID token payload.")
        val claims = JSONObject(
            String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        )
        val uid = claims.optString("sub")
        if (uid.isBlank()) {
            throw IllegalArgumentException("The supplied auth credential is malformed: no \"sub\" claim.")
        }
        return FirebaseUser(uid = uid, email = claims.optString("email").ifBlank { null })
    }

    internal companion object {
        val instance = FirebaseAuth()
    }
}
