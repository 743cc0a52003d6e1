/*
 * Drives MainActivity under Robolectric with a Compose rule to check account and sync flows end to
 * end: signing in and out, manual and automatic sync, and saving guest records to an account. Each
 * test taps controls by test tag and waits for visible text, because database and Firestore work
 * finishes off the UI thread, and it also queries the store directly to check what was uploaded.
 * DeviceSetup runs outside the Compose rule, and helpers such as addGoogleAccount and
 * setDeviceOnline change the device's accounts and connectivity mid-test. The fixed screen
 * qualifier gives every run the same layout.
 */
package com.example

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.AegisDatabase
import com.example.data.local.LocalPatientRepository
import com.example.domain.data.ScenarioData
import com.example.ui.state.IncidentViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Jobs 12-16: Google sign-in and sign-out, manual and automatic sync to the Firestore stand-in, and
 * importing guest records. Each test signs in with its own account, so its uid owns only the
 * documents it writes in the process-wide store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountSyncJobsTest {
    /**
     * This field is not annotated as a rule, so it runs only through the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(DeviceSetup()).around(compose)

    /**
     * The getter re-fetches the instance on each use, for the named database whose id is read from
     * a string resource.
     */
    private val store get() = FirebaseFirestore.getInstance(compose.activity.getString(R.string.firestore_database_id))

    /**
     * Scrolls before clicking because the screens are lazy list items whose controls may be
     * off-screen.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun exists(tag: String, present: Boolean = true) =
        compose.onNodeWithTag(tag).run { if (present) assertExists() else assertDoesNotExist() }
    /**
     * Polls for up to 10 seconds until some node matches; waitUntil throws on timeout, failing the
     * test.
     */
    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun awaitText(text: String) = await(hasText(text, substring = true))
    /** Room writes land on background threads, so values read from the database are awaited. */
    private fun see(tag: String, text: String) = await(hasTestTag(tag) and hasText(text))
    private fun awaitCloud(status: String) = see("cloud_status_text", status)
    private fun gone(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /**
     * The account is added before the flow starts so Google sign-in finds it, and the test waits
     * until the account's email appears in the UI.
     */
    private fun signIn(account: String) {
        addGoogleAccount(account)
        tap("sign_in_cloud_button")
        compose.onNodeWithTag("continue_with_google_button").performClick()
        awaitText(account)
    }

    /** Registers the intake form's preset casualty (team Alpha, next tag A-04). */
    private fun registerCasualty() {
        tap("nav_intake")
        tap("intake_register_button")
        awaitText("Registered A-04")
    }

    /** The patient ids the store holds for the signed-in account. */
    private fun cloudPatientIds(): List<Any?> {
        val uid = Firebase.auth.currentUser!!.uid
        // getData(ESTIMATE) returns estimated values for server timestamps that are still pending,
        // instead of null.
        return store.collection("patient_records").whereEqualTo("ownerId", uid).get().result
            .documents.map { it.getData(ESTIMATE)!!["patientId"] }
    }

    @Test
    fun signInWithGoogleShowsTheAccountOrTheMissingAccountError() {
        // With no account on the device, the first attempt fails and no sign-out button appears.
        // The same sheet then succeeds once an account exists, without being reopened.
        tap("sign_in_cloud_button")
        compose.onNodeWithTag("continue_with_google_button").performClick()
        awaitText("No Google account on this device")
        exists("sign_out_button", false)

        addGoogleAccount("someone@example.org")
        compose.onNodeWithTag("continue_with_google_button").performClick()
        awaitText("someone@example.org")
        exists("continue_with_google_button", false)
        exists("sign_in_cloud_button", false)
        exists("sign_out_button")
        exists("manual_sync_button")
        assertEquals("someone@example.org", Firebase.auth.currentUser?.email)
        // A fresh sign-in stays in offline field mode, so records are reported as saved on the
        // device only.
        awaitCloud("Offline Field Mode · Saved on this device")
    }

    @Test
    fun signOutReturnsToTheGuestScope() {
        // Registering as a guest raises the count from 12 to 13. After sign-out the guest scope
        // shows 13 again, with its one record still unsynced.
        registerCasualty()
        tap("nav_operations")
        see("ops_patient_count", "13")
        signIn("scope13@example.org")
        see("ops_patient_count", "12") // the account's scope is empty

        tap("sign_out_button")
        await(hasTestTag("sign_in_cloud_button"))
        assertNull(Firebase.auth.currentUser)
        see("ops_patient_count", "13")
        awaitCloud("1 field record saved on this device · Sign in to sync")
    }

    @Test
    fun manualSyncExplainsRefusalsThenUploadsPendingAndDownloadsTheAccountsRecords() {
        // The header offers the button only when signed in; the view model still refuses a guest.
        val viewModel = ViewModelProvider(compose.activity)[IncidentViewModel::class.java]
        // Calls the view model directly because a guest is never offered the sync button, yet the
        // refusal path still needs checking.
        compose.runOnUiThread { viewModel.triggerManualSync() }
        awaitText("Sign in with Google to sync patient records to Cloud.")

        signIn("sync14@example.org")
        val uid = Firebase.auth.currentUser!!.uid
        tap("manual_sync_button")
        // Each refusal is cleared in turn: first the app's network mode is switched to online, and
        // then the device itself is brought online.
        awaitText("Switch to Online Uplink to sync queued records.")
        tap("network_toggle_online")
        tap("manual_sync_button")
        awaitCloud("Cloud unavailable. Records remain on this device.")
        tap("nav_operations")
        see("ops_sync_detail", "No device connectivity.")

        // Restoring connectivity starts a sync on its own, before any button press.
        setDeviceOnline(true)
        awaitCloud("Patient records saved to Cloud")
        // A casualty saved on this device but not yet uploaded, and one another device put in the cloud.
        runBlocking {
            // Saves straight into the local repository under the account's uid, bypassing the UI,
            // so the record is stored but not yet uploaded.
            LocalPatientRepository(AegisDatabase.getInstance(compose.activity))
                .savePatientLocally(uid, ScenarioData.bundledPatients[0].copy(id = "sync14-local", tag = "A-41"))
        }
        // The remote document carries the same ownerId, so the account's query and download pick
        // it up.
        store.collection("patient_records").document("sync14-remote").set(
            mapOf(
                "ownerId" to uid, "patientId" to "sync14-remote", "tag" to "D-42", "team" to "Delta", "age" to 40,
                "weightKg" to 80.0, "ambulatory" to false, "triage" to "DELAYED", "transport" to "GROUND",
                "vitals" to mapOf("hr" to 100, "sbp" to 120, "dbp" to 80, "spo2" to 96, "rr" to 20, "gcs" to 15),
            ),
        )
        awaitCloud("1 update queued · Saved on this device")

        tap("manual_sync_button")
        awaitCloud("Patient records saved to Cloud")
        assertTrue(cloudPatientIds().containsAll(listOf("sync14-local", "sync14-remote")))
        see("ops_pending_count", "0")
        // The count is 12 bundled, plus the local record, plus the downloaded one, giving 14.
        see("ops_patient_count", "14")
        tap("nav_incident_board")
        await(hasTestTag("board_patient_sync14-remote"))
    }

    @Test
    fun connectivityRegainedUploadsPendingRecordsWithoutPressingSync() {
        signIn("sync15@example.org")
        // The device goes offline before the app's mode is switched online, so the registration
        // queues instead of uploading.
        setDeviceOnline(false)
        tap("network_toggle_online")
        registerCasualty()
        awaitCloud("Cloud unavailable. Records remain on this device.")
        tap("nav_operations")
        see("ops_pending_count", "1")
        assertTrue(cloudPatientIds().isEmpty())

        // No sync button is pressed; regained connectivity alone must upload the queued record.
        setDeviceOnline(true)
        awaitCloud("Patient records saved to Cloud")
        see("ops_pending_count", "0")
        assertEquals(1, cloudPatientIds().size)
    }

    @Test
    fun guestRecordsAreSavedToTheSignedInAccount() {
        registerCasualty()
        signIn("import16@example.org")
        // The button label counts the guest records waiting to be saved, here the single
        // registered casualty.
        compose.onNodeWithTag("import_guest_records_button").assert(hasText("Save 1 local record to my account"))
        tap("import_guest_records_button")
        awaitText("Saved 1 local record to your account.")
        gone("import_guest_records_button")
        tap("nav_operations")
        see("ops_local_count", "1") // now stored under the account's uid
        see("ops_patient_count", "13")
        // The imported record now belongs to the account but has not been uploaded yet, so it
        // still counts as pending.
        see("ops_pending_count", "1")
    }
}
