/*
 * Drives whole user jobs through MainActivity under Robolectric on a fixed 411x891dp xxhdpi
 * screen, asserting on Compose semantics tags and texts. DeviceSetup wraps the empty compose rule,
 * so state from earlier tests is cleared before each launch. Each test starts the activity itself
 * through launch, which blocks until the first state built from the database is on screen. Helpers
 * find nodes by test tag and scroll before clicking, and polling waits allow for asynchronous
 * database work. The numbers asserted follow from a seeded drill of twelve casualties.
 */
package com.example

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AegisDatabase
import com.example.ui.navigation.AegisDestination
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1, 2, 3, 17, 18 and 19 of NOTES.md, each driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FieldJobsTest {
    /**
     * An empty rule starts no activity, so tests can launch MainActivity with their own intent,
     * such as the App Check extra.
     */
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain runs DeviceSetup.before() first, so the credential service, database singleton and
     * sign-in are reset before Compose attaches.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule(DeviceSetup()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Starts MainActivity and waits for the first state built from the database (probe shown). */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also {
            // Returns only once this probe text appears, so tests never assert against a screen
            // that has not been loaded.
            waitForText("On-device AI: On-device Gemini Nano unsupported")
        }

    /**
     * performScrollTo brings nodes in scrolling lists into view first; otherwise the click could
     * land on a node that is not placed.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Each global_count_ node puts its number in its second child, at index 1; the first child is
     * assumed to be the label.
     */
    private fun count(tag: String) = compose.onNodeWithTag("global_count_$tag").onChildAt(1)

    /**
     * Polls the semantics tree for up to 10 seconds and matches text as a substring; it throws a
     * timeout if nothing ever matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Registers the intake form's preset casualty; the drill holds A-01..A-03, so it gets A-04. */
    private fun registerPreset() {
        tap("nav_intake")
        tap("intake_register_button")
        waitForText("Registered A-04 (")
    }

    @Test
    fun opensOnOperationsWithDrillTriageCounts() {
        launch()
        compose.onNodeWithTag("operations_screen").assertExists()
        compose.onNodeWithTag("nav_operations").assertIsSelected()
        // The drill splits into 6 + 2 + 3 + 1, which gives the total of 12.
        count("immediate").assertTextEquals("6")
        count("delayed").assertTextEquals("2")
        count("minimal").assertTextEquals("3")
        count("expectant").assertTextEquals("1")
        count("total").assertTextEquals("12")
    }

    @Test
    fun navChipsOpenEachScreenOnOneShallowBackStack() {
        val scenario = launch()
        AegisDestination.entries.forEach { destination ->
            tap("nav_${destination.route}")
            compose.onNodeWithTag("nav_${destination.route}").assertIsSelected()
            compose.onNodeWithText(destination.title).assertExists()
        }
        // Five screens were visited above Operations; back returns straight to it.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("operations_screen").assertExists()
        compose.onNodeWithTag("nav_operations").assertIsSelected()
    }

    @Test
    fun networkToggleSwitchesModeAndStatusStrip() {
        launch()
        val strip = compose.onNodeWithTag("network_status_strip")
        strip.assertTextContains("NO CONNECTIVITY", substring = true)
        tap("network_toggle_online")
        compose.onNodeWithTag("network_toggle_online").assertIsSelected()
        compose.onNodeWithTag("network_toggle_offline").assertIsNotSelected()
        strip.assertTextContains("UPLINK ESTABLISHED", substring = true)
        tap("network_toggle_offline")
        compose.onNodeWithTag("network_toggle_offline").assertIsSelected()
        strip.assertTextContains("NO CONNECTIVITY", substring = true)
    }

    @Test
    fun noticeBannerCanBeDismissed() {
        launch()
        registerPreset()
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Registered A-04", substring = true)))
            .performClick()
        compose.onNodeWithText("Registered A-04", substring = true).assertDoesNotExist()
    }

    @Test
    fun appCheckDebugTokenFromIntentIsStored() {
        launch(Intent(context, MainActivity::class.java).putExtra("FIREBASE_APPCHECK_DEBUG_TOKEN", "debug-token-42"))
        // The preferences file name is a fixed prefix plus the default FirebaseApp's persistence
        // key; the token is expected under the DEBUG_SECRET key.
        val prefs = context.getSharedPreferences(
            "com.google.firebase.appcheck.debug.store." + FirebaseApp.getInstance().persistenceKey,
            Context.MODE_PRIVATE,
        )
        assertEquals("debug-token-42", prefs.getString("com.google.firebase.appcheck.debug.DEBUG_SECRET", null))
    }

    @Test
    fun registeredRecordSurvivesRestartAlongsideDrill() {
        val first = launch()
        registerPreset()
        first.close()
        // A new process opens the same database file afresh.
        AegisDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as AegisDatabase).close()
            set(null, null)
        }
        launch()
        // Waits for any node reading exactly "13", which is the 12 drill casualties plus A-04;
        // this covers the reload from disk.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("13")).fetchSemanticsNodes().isNotEmpty()
        }
        count("total").assertTextEquals("13")
        tap("nav_bedside")
        // Both the new record and a drill record must show, so the drill was not seeded a second
        // time or lost.
        compose.onNodeWithTag("patient_chip_A-04").assertExists()
        compose.onNodeWithTag("patient_chip_A-01").assertExists()
    }
}
