/*
 * Tests intake, voice dictation and the bedside screens through MainActivity. This compose rule
 * launches the activity itself, and DeviceSetup, as the outer rule, runs before that launch. The
 * @Before wait then holds each test until the first state built from the database is on screen.
 * Helpers fake the platform pieces the screens consult: a RecognitionService entry in the package
 * manager, a reply to the RECORD_AUDIO request, and device connectivity through setDeviceOnline.
 * Tests then follow one job from start to end, checking texts, selection and counts, and waiting
 * on asynchronous results through polling.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Jobs 4 (intake), 5 (voice dictation), 6 (bedside) and 7 (bedside AI) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IntakeBedsideJobsTest {
    /**
     * Unlike an empty rule, this one starts MainActivity before each test, and compose.activity
     * refers to that activity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(DeviceSetup()).around(compose)

    /** The first state built from the database is in once the on-device probe shows. */
    @Before
    fun awaitFirstState() = waitForText("On-device AI: On-device Gemini Nano unsupported")

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Header controls sit in the screen list's first item, which is not placed once scrolled away. */
    private fun tapHeader(tag: String) {
        // Scrolls the first node that has a scroll-to-index action back to item 0, so the header
        // tags can be found again.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        tap(tag)
    }

    private fun type(tag: String, text: String) =
        compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Makes SpeechRecognizer.isRecognitionAvailable true; read when the intake form composes. */
    private fun installRecognitionService() {
        // The package and class names only need to resolve; any entry for SERVICE_INTERFACE makes
        // recognition count as available.
        val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Rec" } }
        // Must run before the intake form composes, because availability is read at that point.
        shadowOf(compose.activity.packageManager)
            .addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), info)
    }

    /** Answers the activity's pending permission request the way the system's dialog does. */
    private fun answerMicRequest(granted: Boolean) {
        val activity = shadowOf(compose.activity)
        // Fails unless the only permission asked for is RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, activity.lastRequestedPermission.requestedPermissions.single())
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Feeds the pending request intent back with the permission-names and results extras, the
        // shape in which the request-permissions result is read, so the app's callback sees a
        // grant or a denial.
        activity.receiveResult(
            activity.nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)),
        )
        // Lets Compose recompose with the new permission state before the test asserts.
        compose.waitForIdle()
    }

    @Test
    fun intakeRejectsBadInputThenRegistersAndOpensBedside() {
        tapHeader("nav_intake")
        // 200 lies outside the accepted range of 0 to 130, so registration must fail with the
        // bullet message.
        type("intake_age_input", "200")
        tap("intake_register_button")
        compose.onNodeWithText("• Age must be between 0 and 130.").assertExists()

        type("intake_age_input", "45")
        type("intake_allergies_input", "latex")
        tap("intake_register_button")
        // The drill already holds A-01 to A-03, so the next tag is A-04.
        waitForText("Registered A-04 (")
        compose.onNodeWithText("locally.", substring = true).assertExists()
        compose.onNodeWithTag("nav_bedside").assertIsSelected()
        compose.onNodeWithTag("bedside_patient_tag").assertTextEquals("A-04")
        compose.onNodeWithTag("patient_chip_A-04").assertIsSelected()
        // The allergy typed as "latex" appears as a warning on the bedside screen for the new
        // casualty.
        compose.onNodeWithText("WARNING · Latex Allergy").assertExists()
        // The bedside assessment starts by itself, without a tap on the run button.
        waitForText("ENGINE: LOCAL PROTOCOL ENGINE")
    }

    @Test
    fun dictationAppendsRecognizedSpeechToSymptoms() {
        installRecognitionService()
        // Granting the permission up front means the dictate tap starts recognition at once, with
        // no request to answer.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapHeader("nav_intake")
        type("intake_symptoms_input", "pale")
        tap("intake_dictate_button")

        // Takes the recognizer that the dictate tap created; the test fails if the app created
        // none.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        recognizer.triggerOnReadyForSpeech(Bundle())
        compose.onNodeWithText("Listening for clinical notes…").assertExists()
        compose.onNodeWithText("Stop").assertExists()
        // The result carries surrounding spaces; the assertion on "pale short of breath" shows it
        // is trimmed and joined to the typed text with one space.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" short of breath "))
        })
        compose.onNodeWithTag("intake_symptoms_input").assertTextContains("pale short of breath")
        compose.onNodeWithText("Appended voice note.").assertExists()
        // Once results arrive, the button reads "Dictate" again instead of "Stop".
        compose.onNodeWithText("Dictate").assertExists()
    }

    @Test
    fun dictationWithoutRecognizerLeavesTyping() {
        tapHeader("nav_intake")
        // No recognition service is installed here, so availability is false and the tap only
        // shows a message.
        tap("intake_dictate_button")
        compose.onNodeWithText("Voice dictation is not supported on this device. Type symptoms below.").assertExists()
    }

    @Test
    fun dictationAsksForMicrophoneAndStartsOnlyWhenGranted() {
        installRecognitionService()
        tapHeader("nav_intake")
        tap("intake_dictate_button")
        answerMicRequest(granted = false)
        compose.onNodeWithText("Microphone permission denied", substring = true).assertExists()
        // A denial must not create any SpeechRecognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        // A second tap must ask again, since the earlier answer was a denial.
        tap("intake_dictate_button")
        answerMicRequest(granted = true)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
    }

    @Test
    fun bedsideSelectsCasualtyShowsAlertsAndSavesTransport() {
        tapHeader("nav_bedside")
        // With nothing chosen, the bedside screen opens on A-02.
        compose.onNodeWithTag("bedside_patient_tag").assertTextEquals("A-02")
        // performScrollTo also serves as an existence check, because it fails when no node has
        // this text.
        compose.onNodeWithText("CRITICAL · Penicillin / Amoxicillin Allergy").performScrollTo()

        tap("patient_chip_A-01")
        compose.onNodeWithTag("bedside_patient_tag").assertTextEquals("A-01")
        compose.onNodeWithText("CRITICAL · Anticoagulated Patient").performScrollTo()
        // The alerts follow the selected casualty: A-02's penicillin alert must disappear once
        // A-01 is chosen.
        compose.onNodeWithText("CRITICAL · Penicillin / Amoxicillin Allergy").assertDoesNotExist()

        tap("transport_ground")
        compose.waitUntil(10_000) {
            // runCatching turns the failing assertion into false, so waitUntil keeps polling until
            // the save is reflected.
            runCatching { compose.onNodeWithTag("transport_ground").assertIsSelected() }.isSuccess
        }
        // Saved to the device and waiting for sync.
        tapHeader("nav_operations")
        compose.waitUntil(10_000) {
            // One pending count and one local count show the transport choice was stored on the
            // device and is waiting for sync.
            runCatching { compose.onNodeWithTag("ops_pending_count").assertTextEquals("1") }.isSuccess
        }
        compose.onNodeWithTag("ops_local_count").assertTextEquals("1")
    }

    @Test
    fun bedsideAiRoutesByModeAndConnectivity() {
        tapHeader("nav_bedside")
        tap("run_bedside_ai_button")
        // The app's mode starts offline, so the run uses the local engine and explains why.
        waitForText("On-device Gemini Nano unsupported on this device — using local protocol engine (air-gapped).")
        compose.onNodeWithText("ENGINE: LOCAL PROTOCOL ENGINE").assertExists()

        // Online Uplink without connectivity stays on the local engine.
        tapHeader("network_toggle_online")
        tap("run_bedside_ai_button")
        waitForText("Device network unavailable — fell back to local protocol engine.")

        // Gives the device real internet capability and delivers the callbacks, so the next run
        // can go to the cloud.
        setDeviceOnline(true)
        waitForText("OS NET: ONLINE")
        tap("run_bedside_ai_button")
        waitForText("ENGINE: CLOUD GEMINI (FIREBASE AI LOGIC)")
        // The stand-in's answer, streamed in pieces, echoes the bedside prompt for A-02.
        compose.onNodeWithText("[gemini-3.5-flash-lite stand-in]", substring = true)
            .assertTextContains("Notes: Child with partial-thickness burns", substring = true)
        // Any fallback notice left from the earlier runs must be gone once the cloud run succeeds.
        compose.onNodeWithText("fell back", substring = true).assertDoesNotExist()
    }
}
