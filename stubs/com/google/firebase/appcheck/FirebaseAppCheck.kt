// Stand-in for com.google.firebase.appcheck.FirebaseAppCheck (Firebase App Check, an attestation
// service that cannot be reached here): remembers the installed provider factory.
package com.google.firebase.appcheck

class FirebaseAppCheck private constructor() {

    /** The factory last given to [installAppCheckProviderFactory], or null before any. */
    @Volatile
    var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        /**
         * Needs no initialized FirebaseApp, unlike the SDK's getInstance().
         */
        fun getInstance(): FirebaseAppCheck = instance
    }
}
