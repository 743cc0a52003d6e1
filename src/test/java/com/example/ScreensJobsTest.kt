/*
 * Checks the incident board, pediatric calculator, regional command and operations screens against
 * the twelve-casualty drill. The compose rule launches MainActivity after DeviceSetup resets the
 * database and sign-in, so every test begins on Operations with only the drill data. Small helpers
 * wrap tag lookups: tap scrolls then clicks, text asserts an exact string, exists asserts presence
 * or absence, and showing reads the board's result line. Each expected count and dose is a fixed
 * value derived from the drill records.
 */
package com.example

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 8-11: incident board, pediatric calculator, regional command and operations, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(DeviceSetup()).around(compose)

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun text(tag: String, expected: String) = compose.onNodeWithTag(tag).assertTextEquals(expected)
    private fun exists(tag: String, present: Boolean = true) =
        compose.onNodeWithTag(tag).run { if (present) assertExists() else assertDoesNotExist() }

    /**
     * The denominator stays at 12 whatever filters apply; only the first number changes.
     */
    private fun showing(n: Int) = text("board_result_count", "Showing $n of 12 casualties")

    @Test
    fun boardFiltersOpensIntakeAndOpensCasualtyOnBedside() {
        tap("nav_incident_board")
        showing(12)
        tap("board_filter_triage_IMMEDIATE")
        showing(6)
        // Board tags use lowercase drill ids, such as drill-a-01, while other screens show A-01.
        val immediate = listOf("a-01", "a-02", "b-03", "c-01", "c-04", "d-01")
        (immediate + listOf("a-03", "b-01", "b-02", "b-04", "c-02", "c-03")).forEach {
            exists("board_patient_drill-$it", it in immediate)
        }
        tap("board_filter_triage_IMMEDIATE") // the chosen chip again clears the filter
        showing(12)
        // The filters narrow one another: 7 awaiting, then 1 awaiting and stable, then 6 once
        // unstable takes stable's place, then 0 once ground transport is added.
        tap("board_filter_transport_AWAITING")
        showing(7)
        tap("board_filter_vitals_STABLE")
        showing(1)
        exists("board_patient_drill-c-02")
        tap("board_filter_vitals_UNSTABLE")
        showing(6)
        tap("board_filter_transport_GROUND")
        showing(0)
        // Zero matches swap the list for the board_empty node; a reset brings back all 12 and
        // removes it.
        exists("board_empty")
        tap("board_filter_reset")
        showing(12)
        exists("board_empty", false)

        tap("board_open_intake")
        compose.onNodeWithTag("nav_intake").assertIsSelected()
        exists("intake_register_button")
        tap("nav_incident_board")
        tap("board_patient_drill-c-01")
        compose.onNodeWithTag("nav_bedside").assertIsSelected()
        text("bedside_patient_tag", "C-01")
    }

    @Test
    fun pediatricWeightAndDosesForSelectedChildThenCapsForAnAdult() {
        tap("nav_pediatric")
        text("pediatric_weight", "22 kg") // A-02, 7 years: (7 + 4) * 2
        text("pediatric_recorded_weight", "Recorded weight: 22 kg")
        // Each dose is a per-kilogram rate times 22 kg, for example 0.01 mg/kg gives 0.22 mg, 1.5
        // mcg/kg gives 33 mcg, 15 mg/kg gives 330 mg and 20 mL/kg gives 440 mL.
        val child = mapOf(
            "Epinephrine (1:10,000) IV/IO" to "0.22 mg", "Epinephrine IM (anaphylaxis)" to "0.22 mg",
            "Fentanyl IN" to "33 mcg", "Ketamine IV (analgesia)" to "6.6 mg", "Midazolam IN (seizure)" to "4.4 mg",
            "TXA IV" to "330 mg", "Normal saline bolus" to "440 mL",
        )
        child.forEach { (med, dose) ->
            text("pediatric_dose_value_$med", dose)
            exists("pediatric_capped_$med", false)
        }

        tap("patient_chip_A-01") // 34 years: estimate capped at 70 kg, recorded drill weight 75 kg
        // Doses use this 70 kg estimate, not the recorded 75 kg.
        text("pediatric_weight", "70 kg")
        text("pediatric_recorded_weight", "Recorded weight: 75 kg")
        // At 70 kg, rates that exceed a maximum are capped and flagged: fentanyl 105 to 100 mcg,
        // midazolam 14 to 10 mg, TXA 1050 to 1000 mg, saline 1400 to 1000 mL and IM epinephrine
        // 0.7 to 0.5 mg; IV epinephrine 0.7 mg and ketamine 21 mg stay uncapped.
        val adult = mapOf(
            "Epinephrine (1:10,000) IV/IO" to ("0.7 mg" to false), "Epinephrine IM (anaphylaxis)" to ("0.5 mg" to true),
            "Fentanyl IN" to ("100 mcg" to true), "Ketamine IV (analgesia)" to ("21 mg" to false),
            "Midazolam IN (seizure)" to ("10 mg" to true), "TXA IV" to ("1000 mg" to true),
            "Normal saline bolus" to ("1000 mL" to true),
        )
        adult.forEach { (med, expected) ->
            text("pediatric_dose_value_$med", expected.first)
            exists("pediatric_capped_$med", expected.second)
        }
    }

    @Test
    fun regionalAllocatesHospitalsQueuesAndGivesLocalSitrepOffline() {
        tap("nav_regional")
        listOf("st_mercy", "ridgeview", "valley_community", "northgate_childrens").forEach { exists("regional_hospital_$it") }
        compose.onNodeWithText("4/6 beds").assertExists() // St. Mercy takes the four adult Immediates
        compose.onNodeWithText("A-01, C-04, B-03, C-01").assertExists()
        compose.onNodeWithText("A-02, D-01").assertExists() // children go to Northgate
        // Eight of the twelve are queued; the four listed next are left out, the same number as
        // the 3 Minimal and 1 Expectant.
        compose.onNodeWithText("PRIORITY EVACUATION QUEUE (8)").assertExists()
        listOf("A-01", "C-04", "B-03", "C-01", "A-02", "D-01", "B-02", "C-02").forEach { exists("regional_queue_$it") }
        listOf("A-03", "B-01", "B-04", "C-03").forEach { exists("regional_queue_$it", false) }
        // Exactly two queue entries share this destination, mode and ETA.
        compose.onAllNodesWithText("St. Mercy Level I Trauma · AIR · ETA 14 min").assertCountEquals(2)
        // The team counts 3 + 4 + 4 + 1 add up to the 12 drill casualties.
        text("regional_team_counts", "Alpha 3  ·  Bravo 4  ·  Charlie 4  ·  Delta 1")

        tap("regional_sitrep_button")
        // Waits for the fifth and last section, so all sections before it are already present when
        // they are checked.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("5. Requests:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        (1..5).zip(listOf("Situation: 12 total casualties", "Triage:", "Transport: 8 queued", "Hospital load:", "Requests:"))
            .forEach { (n, s) -> compose.onNodeWithText("$n. $s", substring = true).assertExists() }
        compose.onNodeWithText("ENGINE: LOCAL PROTOCOL ENGINE").assertExists()
        // No mode toggle was tapped, so the sitrep comes from the local engine in Offline Field
        // Mode.
        compose.onNodeWithText("Offline Field Mode active — generated locally", substring = true).assertExists()
    }

    @Test
    fun operationsShowsTelemetryAndLaunchesEachModule() {
        exists("operations_screen")
        text("ops_patient_count", "12")
        listOf("IMMEDIATE" to "6", "DELAYED" to "2", "MINIMAL" to "3", "EXPECTANT" to "1")
            .forEach { (t, n) -> text("ops_triage_$t", n) }
        // Both counts are zero at start, since DeviceSetup reset the database and only the drill
        // is shown.
        text("ops_local_count", "0")
        text("ops_pending_count", "0")
        text("ops_cloud_status", "12 drill records ready offline · Sign in to sync")

        // Maps each route to a tag that only its screen has, and returns to Operations after each
        // launch so every button starts from the same screen.
        mapOf(
            "intake" to "intake_register_button", "bedside" to "bedside_patient_tag",
            "incident_board" to "incident_board_screen", "pediatric" to "pediatric_screen", "regional" to "regional_screen",
        ).forEach { (route, screenTag) ->
            tap("ops_launch_$route")
            compose.onNodeWithTag("nav_$route").assertIsSelected()
            exists(screenTag)
            tap("nav_operations")
            exists("operations_screen")
        }
    }
}
