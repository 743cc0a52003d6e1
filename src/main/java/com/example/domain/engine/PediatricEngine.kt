package com.example.domain.engine

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Pediatric weight-based dose calculator. All math runs locally.
 *
 * Every dose is capped at its maximum (e.g. Fentanyl 100 mcg, Ketamine 25 mg).
 */
object PediatricEngine {

    /** Age-based weight estimate (kg). */
    fun estimateWeightKg(age: Int): Double = when {
        age < 1     -> 6.0
        // Ages 1 to 10 give 10 to 28 kg, e.g. age 5 gives 18 kg. Older ages use 3 kg per year plus
        // 7, reaching the 70 kg ceiling at age 21.
        age <= 10   -> ((age + 4) * 2).toDouble()
        else        -> min(70.0, ((age * 3) + 7).toDouble())
    }

    /** Age-based drill weight: (age + 4) * 2 under 12, else 75 kg. */
    fun drillWeightKg(age: Int): Double =
        if (age < 12) ((age + 4) * 2).toDouble() else 75.0

    /**
     * Compute all pediatric doses for [weightKg]. Weight is floored at 1 kg so a
     * zero/negative weight can never produce a meaningless dose.
     */
    fun calculateDoses(weightKg: Double): List<PediatricDose> {
        val w = max(1.0, weightKg)
        // A 10 kg child gets Epinephrine 0.1 mg, Fentanyl 15 mcg and saline 200 mL.
        return listOf(
            computeDose("Epinephrine (1:10,000) IV/IO", "0.01 mg/kg", "1 mg",      w * 0.01, 1.0,    "mg",  decimals = 2),
            computeDose("Epinephrine IM (anaphylaxis)", "0.01 mg/kg", "0.5 mg",    w * 0.01, 0.5,    "mg",  decimals = 2),
            computeDose("Fentanyl IN",                  "1.5 mcg/kg", "100 mcg",   w * 1.5,  100.0,  "mcg", decimals = 1),
            computeDose("Ketamine IV (analgesia)",      "0.3 mg/kg",  "25 mg",     w * 0.3,  25.0,   "mg",  decimals = 1),
            computeDose("Midazolam IN (seizure)",       "0.2 mg/kg",  "10 mg",     w * 0.2,  10.0,   "mg",  decimals = 1),
            computeDose("TXA IV",                       "15 mg/kg",   "1,000 mg / 1 g", w * 15.0, 1000.0, "mg",  decimals = 0),
            computeDose("Normal saline bolus",          "20 mL/kg",   "1,000 mL / 1 L", w * 20.0, 1000.0, "mL",  decimals = 0),
        )
    }

    private fun computeDose(
        medication: String,
        ruleLabel: String,
        maxLabel: String,
        raw: Double,
        maxVal: Double,
        unit: String,
        decimals: Int
    ): PediatricDose {
        // Uses >= so a dose landing exactly on the maximum is also flagged as capped.
        val capped = raw >= maxVal
        val amount = min(raw, maxVal)
        val formattedNumber = formatSafe(amount, decimals)
        return PediatricDose(
            medication = medication,
            ruleLabel = ruleLabel,
            maxLabel = maxLabel,
            calculatedAmount = amount,
            unit = unit,
            formattedDose = "$formattedNumber $unit",
            cappedAtMax = capped
        )
    }

    /** Locale.US fixed-decimal format that strips trailing zeros and a trailing "." so 0.30 becomes "0.3". */
    private fun formatSafe(value: Double, decimals: Int): String {
        // Locale.US guarantees a "." decimal separator, which the trimming below depends on.
        val raw = String.format(Locale.US, "%.${decimals}f", value)
        // Trimming only when decimals > 0 keeps whole numbers intact, so "1000" is never cut down
        // to "1".
        return if (decimals > 0 && raw.contains(".")) {
            raw.trimEnd('0').trimEnd('.')
        } else {
            raw
        }
    }
}
