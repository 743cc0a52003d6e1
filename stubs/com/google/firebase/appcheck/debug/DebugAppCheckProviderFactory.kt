// Stand-in for com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory (Firebase App Check
// debug provider): the factory the app installs in debug builds.
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {

    companion object {
        private val instance = DebugAppCheckProviderFactory()

        fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}
