/*
 * Tests PediatricEngine's age-based weight estimate and its weight-based dose list of seven
 * entries, covering linear scaling, per-drug caps, a 1 kg floor and trimmed number formatting.
 */
package com.example.domain.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class PediatricEngineTest {
    private fun doses(kg: Double) = PediatricEngine.calculateDoses(kg)

    @Test fun weightEstimateFollowsItsAgeBandsAndCeiling() {
        val ages = listOf(0, 1, 5, 10, 11, 20, 21, 60)
        // The expected weights fit 2·age+8 for ages 1–10 and 3·age+7 for ages 11–20, with 6 kg at
        // age 0 and a ceiling of 70 kg.
        assertEquals(listOf(6.0, 10.0, 18.0, 28.0, 40.0, 67.0, 70.0, 70.0), ages.map(PediatricEngine::estimateWeightKg))
    }

    /**
     * Going from 10 kg to 7 kg scales each dose by 0.7. Formatting drops trailing zeros but keeps
     * real decimals, for example 10.5 mcg.
     */
    @Test fun dosesScaleWithWeightAndFormatWithoutTrailingZeros() {
        assertEquals(listOf("0.1 mg", "0.1 mg", "15 mcg", "3 mg", "2 mg", "150 mg", "200 mL"),
            doses(10.0).map { it.formattedDose })
        assertEquals(listOf("0.07 mg", "0.07 mg", "10.5 mcg", "2.1 mg", "1.4 mg", "105 mg", "140 mL"),
            doses(7.0).map { it.formattedDose })
        assertEquals(List(7) { false }, doses(10.0).map { it.cappedAtMax })
    }

    /**
     * At 120 kg every entry sits at its maximum, and the formatted text shows the capped value.
     */
    @Test fun everyDoseIsCappedAtItsMaximum() {
        val heavy = doses(120.0)
        assertEquals(listOf(1.0, 0.5, 100.0, 25.0, 10.0, 1000.0, 1000.0), heavy.map { it.calculatedAmount })
        assertEquals(List(7) { true }, heavy.map { it.cappedAtMax })
        assertEquals("1000 mL", heavy.last().formattedDose)
        // A dose landing exactly on its maximum counts as capped; one just below does not.
        val fifty = doses(50.0)
        assertEquals(listOf(false, true, false, false, true, false, true), fifty.map { it.cappedAtMax })
    }

    /**
     * Zero or negative weights give the same doses as 1 kg.
     */
    @Test fun weightIsFlooredAtOneKilogram() {
        assertEquals(doses(1.0), doses(0.0))
        assertEquals(doses(1.0), doses(-5.0))
        assertEquals("0.01 mg", doses(-5.0).first().formattedDose)
    }
}
