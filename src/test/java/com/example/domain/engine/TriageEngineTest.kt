/*
 * Tests TriageEngine: triage from age, walking status, vitals and injuries, with a rationale for
 * each abnormal finding. It also covers intake range checks, picking the next free team tag, and
 * parsing comma lists. `ok` is a set of vitals with nothing abnormal, so each test changes only
 * the reading under test.
 */
package com.example.domain.engine

import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TriageEngineTest {
    private val ok = Vitals(hr = 90, sbp = 120, dbp = 80, spo2 = 98, rr = 18, gcs = 15)
    private fun tri(age: Int, v: Vitals, walks: Boolean = false, inj: List<Injury> = emptyList()) =
        TriageEngine.evaluate(age, walks, v, inj).triage

    /**
     * Walking is checked before vitals, so poor readings still give MINIMAL at gcs 14. At gcs 13
     * the patient is not MINIMAL.
     */
    @Test fun walkingWoundedIsMinimalOnlyWhenBreathingAndAlert() {
        assertEquals(Triage.MINIMAL, tri(30, Vitals(140, 80, 50, 85, 20, 14), walks = true))
        assertEquals(Triage.DELAYED, tri(30, ok.copy(gcs = 13), walks = true))
    }

    /**
     * rr 0 gives EXPECTANT even for a walking patient, with a single rationale line. A pulse of 0
     * gives EXPECTANT only at gcs 3; at gcs 4 it is IMMEDIATE.
     */
    @Test fun apnoeaOrPulselessUnresponsiveIsExpectant() {
        val apnoea = TriageEngine.evaluate(30, true, ok.copy(rr = 0), emptyList())
        assertEquals(Triage.EXPECTANT, apnoea.triage)
        assertEquals(listOf("Apneic after airway repositioning"), apnoea.rationale)
        assertEquals(Triage.EXPECTANT, tri(30, ok.copy(hr = 0, gcs = 3, rr = 8)))
        assertEquals(Triage.IMMEDIATE, tri(30, ok.copy(hr = 0, gcs = 4, rr = 8)))
    }

    /**
     * hr 121, sbp 89, spo2 89, rr 31 and gcs 12 each count as abnormal, giving five rationale
     * lines with tachypnea first. The values just inside each threshold give DELAYED.
     */
    @Test fun everyAbnormalFindingIsCollectedAndThresholdsAreStrict() {
        val e = TriageEngine.evaluate(40, false, Vitals(121, 89, 50, 89, 31, 12), emptyList())
        assertEquals(Triage.IMMEDIATE, e.triage)
        assertEquals(5, e.rationale.size)
        assertTrue(e.rationale[0].startsWith("Adult tachypnea"))
        assertEquals(Triage.DELAYED, tri(40, Vitals(120, 90, 50, 90, 30, 13)))
    }

    /**
     * HEMORRHAGE makes sbp 95 IMMEDIATE and INHALATION makes spo2 92 IMMEDIATE; without those
     * injuries both are DELAYED.
     */
    @Test fun hemorrhageAndInhalationLowerTheirThresholds() {
        assertEquals(Triage.IMMEDIATE, tri(40, ok.copy(sbp = 95), inj = listOf(Injury.HEMORRHAGE)))
        assertEquals(Triage.DELAYED, tri(40, ok.copy(sbp = 95), inj = listOf(Injury.BLUNT)))
        assertEquals(Triage.IMMEDIATE, tri(40, ok.copy(spo2 = 92), inj = listOf(Injury.INHALATION)))
        assertEquals(Triage.DELAYED, tri(40, ok.copy(spo2 = 92)))
    }

    /**
     * Under age 8, rr 14 and 46 are abnormal but 40 is not. At age 8 the adult band applies, where
     * rr 40 is abnormal and 14 is not.
     */
    @Test fun underEightUsesTheJumpStartRespiratoryBand() {
        assertEquals(Triage.IMMEDIATE, tri(7, ok.copy(rr = 14)))
        assertEquals(Triage.IMMEDIATE, tri(7, ok.copy(rr = 46)))
        assertEquals(Triage.DELAYED, tri(7, ok.copy(rr = 40)))
        assertEquals(Triage.IMMEDIATE, tri(8, ok.copy(rr = 40)))
        assertEquals(Triage.DELAYED, tri(8, ok.copy(rr = 14)))
    }

    /**
     * The arguments run age, hr, sbp, dbp, spo2, rr, gcs, symptoms. Zeros are accepted except that
     * gcs must be at least 3, and both ends of each range are inclusive. Seven missing readings
     * give seven errors, while empty symptoms is not an error. Each error message starts with the
     * field's name.
     */
    @Test fun validateIntakeReportsMissingAndOutOfRangeReadings() {
        assertEquals(IntakeValidationResult(true), TriageEngine.validateIntake(0, 0, 0, 0, 0, 0, 3, ""))
        assertTrue(TriageEngine.validateIntake(130, 300, 300, 200, 100, 120, 15, "x".repeat(1000)).valid)
        val missing = TriageEngine.validateIntake(null, null, null, null, null, null, null, "")
        assertFalse(missing.valid)
        assertEquals(7, missing.errors.size)
        val bad = TriageEngine.validateIntake(131, 80, 120, 201, 101, -1, 2, "x".repeat(1001))
        assertEquals(
            listOf("Age", "DBP", "SpO₂", "RR", "GCS", "Symptoms"),
            bad.errors.map { it.substringBefore(' ') },
        )
    }

    /**
     * The prefix comes from the team name regardless of case, and "Echo" falls back to A. Tags
     * match regardless of case, "B-xx" is ignored, and "C-1" takes number 1. The lowest free
     * number is used, zero-padded to two digits, so D-10 follows D-09.
     */
    @Test fun nextTagTakesLowestFreeNumberOfTheTeamPrefix() {
        fun p(tag: String) = Patient(tag, tag, "Bravo", 30, 70.0, false, ok, emptyList(), emptyList(),
            emptyList(), "", Triage.DELAYED, Transport.AWAITING, 0, emptyList())
        val existing = listOf("b-01", "B-02", "B-04", "B-xx", "A-03", "C-1").map(::p)
        assertEquals("B-03", TriageEngine.nextAvailableTag("bravo", existing))
        assertEquals("A-01", TriageEngine.nextAvailableTag("Alpha", existing))
        assertEquals("C-02", TriageEngine.nextAvailableTag("Charlie", existing))
        assertEquals("A-01", TriageEngine.nextAvailableTag("Echo", listOf(p("B-01"))))
        assertEquals("D-10", TriageEngine.nextAvailableTag("Delta", (1..9).map { p("D-0$it") }))
    }

    /**
     * Entries are trimmed and blanks dropped. Duplicates that differ only in case keep their first
     * spelling, and the cap applies after deduplication, which is why "z" is cut from the second
     * case.
     */
    @Test fun parseCommaListTrimsDedupsIgnoringCaseThenCaps() {
        assertEquals(listOf("Latex", "sulfa"), TriageEngine.parseCommaList(" Latex, latex,, sulfa ,"))
        assertEquals(listOf("x", "y"), TriageEngine.parseCommaList("x,X,y,z", maxItems = 2))
        assertEquals(emptyList<String>(), TriageEngine.parseCommaList(" , "))
    }
}
