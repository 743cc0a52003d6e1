// Stand-in for com.google.firebase.FirebaseApp (Firebase Android SDK): the default app of the
// process, made when the app carries a google_app_id string resource.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(
    /** The app's name, which also keys the files that its services keep on the device. */
    val persistenceKey: String,
) {

    companion object {
        /**
         * The default app is named "default" here, while the Firebase SDK names it "[DEFAULT]".
         */
        private const val DEFAULT_APP_NAME = "default"

        private var defaultApp: FirebaseApp? = null

        fun getApps(context: Context): List<FirebaseApp> = synchronized(this) { listOfNotNull(defaultApp) }

        /**
         * Returns the default app, creating it on first call; null when the google_app_id string
         * resource is missing.
         */
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            defaultApp?.let { return it }
            if (context.resources.getIdentifier("google_app_id", "string", context.packageName) == 0) return null
            FirebaseApp(DEFAULT_APP_NAME).also { defaultApp = it }
        }

        fun getInstance(): FirebaseApp = synchronized(this) {
            defaultApp ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first."
            )
        }
    }
}
