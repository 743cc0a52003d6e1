// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK): the default app of the
// process, made from the google_app_id string resource as the real one reads its options.
package com.google.firebase

import android.content.Context
import android.util.Base64

class FirebaseApp private constructor(
    private val name: String,
    private val applicationId: String,
) {

    /** The app's name and application id, each base64url-encoded without padding, joined by "+". */
    val persistenceKey: String
        get() = "${encode(name)}+${encode(applicationId)}"

    private fun encode(value: String): String =
        Base64.encodeToString(value.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        private const val DEFAULT_APP_NAME = "[DEFAULT]"

        private var defaultApp: FirebaseApp? = null

        fun getApps(context: Context): List<FirebaseApp> = synchronized(this) { listOfNotNull(defaultApp) }

        /**
         * Returns the default app, creating it on first call; null when the google_app_id string
         * resource is missing.
         */
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            defaultApp?.let { return it }
            val resId = context.resources.getIdentifier("google_app_id", "string", context.packageName)
            if (resId == 0) return null
            FirebaseApp(DEFAULT_APP_NAME, context.getString(resId)).also { defaultApp = it }
        }

        fun getInstance(): FirebaseApp = synchronized(this) {
            defaultApp ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first."
            )
        }
    }
}
