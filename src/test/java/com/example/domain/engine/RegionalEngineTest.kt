/*
 * Tests RegionalEngine's priority score, its synthesis of casualties into counts, a transport
 * queue and hospital allocations, and the two text generators built on it. `mixed` covers every
 * triage level, child ages, team names in mixed case and an unknown team, so the tests check
 * routing and counting together.
 */
package com.example.domain.engine

import com.example.domain.engine.EvacModality.AIR
import com.example.domain.engine.EvacModality.GROUND
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegionalEngineTest {
    private val ok = Vitals(90, 130, 80, 99, 16, 15)
    private val critical = Vitals(130, 80, 50, 88, 32, 9) // instability 24 + 14 + 20 = 58
    private fun p(tag: String, triage: Triage, age: Int = 40, v: Vitals = ok, team: String = "Alpha",
                  injuries: List<Injury> = emptyList(), weight: Double = 70.0, rationale: List<String> = emptyList()) =
        Patient("id-$tag", tag, team, age, weight, false, v, injuries, emptyList(), emptyList(), "", triage,
            Transport.AWAITING, 0, rationale)

    private val mixed = listOf(
        p("C-02", Triage.DELAYED, team = "bravo"),
        p("B-09", Triage.DELAYED, age = 15),
        p("A-01", Triage.IMMEDIATE, v = critical),
        p("A-07", Triage.IMMEDIATE, age = 7, v = Vitals(150, 88, 55, 93, 48, 13)), // 8 + 4 + 12 = 324
        p("A-03", Triage.MINIMAL, team = "Echo"),
        p("A-04", Triage.EXPECTANT, v = Vitals(0, 0, 0, 0, 0, 3)),
    )

    /**
     * The score is a triage base plus instability: IMMEDIATE at 300 plus 58 gives 358, and DELAYED
     * with normal vitals gives 200. The expectation for MINIMAL with zeroed vitals is written as a
     * sum of terms.
     */
    @Test fun priorityScoreWeighsTriageThenInstability() {
        assertEquals(358, RegionalEngine.priorityScore(p("x", Triage.IMMEDIATE, v = critical)))
        assertEquals(200, RegionalEngine.priorityScore(p("x", Triage.DELAYED)))
        assertEquals(100 + 48 + 190 + 100, RegionalEngine.priorityScore(p("x", Triage.MINIMAL, v = Vitals(0, 0, 0, 0, 0, 3))))
    }

    /**
     * Team names are capitalised, and the unknown "Echo" is left out of teamCounts. MINIMAL and
     * EXPECTANT patients are not queued. The queue is ordered by score, and in the 200 tie B-09
     * precedes C-02 even though C-02 is listed first. Patients aged 7 and 15 go to the same
     * destination, and the allocations follow the order of the default hospitals.
     */
    @Test fun synthesizeCountsQueuesAndRoutesByNeed() {
        val s = RegionalEngine.synthesize(mixed)
        assertEquals(6, s.totalCasualties)
        assertEquals(mapOf(Triage.IMMEDIATE to 2, Triage.DELAYED to 2, Triage.MINIMAL to 1, Triage.EXPECTANT to 1), s.triageCounts)
        assertEquals(mapOf("Alpha" to 4, "Bravo" to 1, "Charlie" to 0, "Delta" to 0), s.teamCounts)
        val q = s.transportQueue
        assertEquals(listOf("A-01", "A-07", "B-09", "C-02"), q.map { it.tag })
        assertEquals(listOf(358, 324, 200, 200), q.map { it.score })
        assertEquals(listOf("St. Mercy Level I Trauma", "Northgate Children's", "Northgate Children's", "Valley Community"),
            q.map { it.destinationName })
        assertEquals(listOf(AIR, GROUND, GROUND, GROUND), q.map { it.modality })
        assertEquals(listOf(14, 55, 55, 12), q.map { it.etaMinutes })
        assertEquals(listOf(listOf("A-01"), emptyList(), listOf("C-02"), listOf("A-07", "B-09")), s.allocations.map { it.assignedTags })
    }

    /**
     * Two burn patients fill the two destinations, one each, and everyone after them is held with
     * no ETA. A held IMMEDIATE burn patient still gets AIR.
     */
    @Test fun burnPatientsGoToBurnUnitsWhileBedsLastThenAreHeld() {
        val burn = Hospital("b", "Burn Centre", 2, 1, 0, true, 30, 9)
        val general = Hospital("g", "General", 1, 1, 0, false, 15, 5)
        val burns = listOf(Injury.BURNS)
        val patients = listOf("I-01", "I-02", "I-03").map { p(it, Triage.IMMEDIATE, v = critical, injuries = burns) } +
            p("D-01", Triage.DELAYED)
        val s = RegionalEngine.synthesize(patients, listOf(burn, general))
        val q = s.transportQueue
        assertEquals(listOf("Burn Centre", "General", "HOLDING — CAPACITY FULL", "HOLDING — CAPACITY FULL"), q.map { it.destinationName })
        // Air only beyond 20 ground minutes; a held critical patient still flags air.
        assertEquals(listOf(AIR, GROUND, AIR, GROUND), q.map { it.modality })
        assertEquals(listOf(9, 15, null, null), q.map { it.etaMinutes })
        assertEquals(listOf(1, 1), s.allocations.map { it.assignedCount })
    }

    /**
     * The local sitrep has five numbered lines built from the synthesis, covering totals, triage
     * counts, the evacuation split, bed use per hospital and the Red backlog.
     */
    @Test fun localSitrepHasFiveSectionsFromTheSynthesis() {
        val lines = RegionalEngine.generateLocalSitrep(RegionalEngine.synthesize(mixed)).lines()
        assertEquals(listOf("1.", "2.", "3.", "4.", "5."), lines.map { it.take(2) })
        assertTrue(lines[0], lines[0].contains("6 total casualties logged across 2 active field teams"))
        assertTrue(lines[1], lines[1].contains("Red (Immediate) 2 · Yellow (Delayed) 2 · Green (Minimal) 1 · Black (Expectant) 1"))
        assertTrue(lines[2], lines[2].contains("4 queued for evacuation (1 AIR, 3 GROUND)"))
        assertTrue(lines[3], lines[3].contains("St. Mercy Level I Trauma: 1/6 beds; Ridgeview Regional: 0/14 beds; " +
            "Valley Community: 1/22 beds; Northgate Children's: 2/5 beds."))
        assertTrue(lines[4], lines[4].contains("for 2 Red casualty backlog"))
    }

    /**
     * The fallback has three lines. The weight 72.9 is shown as 72, and only the first two of
     * three alerts appear. An empty alert list shows a message that nothing was triggered.
     */
    @Test fun bedsideFallbackShowsVitalsAndAtMostTwoAlerts() {
        val pt = p("B-03", Triage.IMMEDIATE, v = critical, weight = 72.9, rationale = listOf("Hypotension", "Hypoxia"))
        val three = listOf("X", "Y", "Z").map { ClinicalAlert(AlertSeverity.WARNING, it, "m$it") }
        val lines = RegionalEngine.generateLocalBedsideFallback(pt, three).lines()
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].contains("Immediate · Red (B-03, 40y, 72 kg): Hypotension; Hypoxia."))
        assertTrue(lines[1], lines[1].contains("88% SpO₂ and 80/50 BP; prepare Awaiting disposition"))
        assertTrue(lines[2], lines[2].contains("WARNING: X — mX | WARNING: Y — mY Follow"))
        assertTrue(RegionalEngine.generateLocalBedsideFallback(pt, emptyList())
            .contains("No deterministic allergy or medication contraindications triggered"))
    }
}
