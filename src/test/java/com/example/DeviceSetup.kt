package com.example

import android.content.Context
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager

/**
 * Host set-up before MainActivity starts: Robolectric's framework credential service never answers,
 * so it is hidden and androidx.credentials falls back to the provider the app's manifest names.
 */
class DeviceSetup : ExternalResource() {
    override fun before() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}
