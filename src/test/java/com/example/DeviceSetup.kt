/*
 * Prepares the Robolectric host for tests that drive MainActivity, and gives them helpers that
 * change what the app sees from the device. DeviceSetup is meant to be the outer rule of a
 * RuleChain, so its before() runs before any activity starts. setDeviceOnline and addGoogleAccount
 * can be called mid-test; both work on the shadows of the current application context.
 */
package com.example

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AegisDatabase
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * Host set-up before MainActivity starts. Robolectric's framework credential service never answers,
 * so it is hidden and androidx.credentials falls back to the provider the app's manifest names. The
 * process-wide database and signed-in user of an earlier test are let go.
 */
class DeviceSetup : ExternalResource() {
    override fun before() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Clears the static INSTANCE by reflection, so the next getInstance-style access builds a
        // fresh database; a missing INSTANCE field throws NoSuchFieldException and stops the test.
        AegisDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        Firebase.auth.signOut()
    }
}

/**
 * A getter rather than a stored value, so each call reads the application of the test that is
 * running now.
 */
private val context: Context get() = ApplicationProvider.getApplicationContext()

/** Gives the active network internet access (or takes it away) and delivers the callbacks. */
fun setDeviceOnline(online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    // Offline leaves these capabilities empty; with no NET_CAPABILITY_INTERNET, the network reads
    // as having no internet.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
    }
    // Replaces the capabilities of whatever network is currently active; idling the main looper
    // then runs the network callbacks that this queued.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    ShadowLooper.idleMainLooper()
}

/** Puts a Google account on the device, for the sign-in stand-in to offer. */
fun addGoogleAccount(name: String = "someone@example.org") {
    // The account type "com.google" is what marks it as a Google account.
    shadowOf(AccountManager.get(context)).addAccount(Account(name, "com.google"))
}
