/*
 * Stateless intake rules: triage is decided by checks tried in a fixed order, where the first
 * three return at once and the rest pool every abnormal vital or injury into one IMMEDIATE
 * rationale. Tag numbering, range checks and comma-list cleanup work only on their arguments, so
 * the functions share no state and may be called in any order.
 */
package com.example.domain.engine

import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Triage
import com.example.domain.model.Vitals

// Deterministic rule-based triage from age, ambulation, vitals and injuries.
object TriageEngine {

    fun evaluate(age: Int, ambulatory: Boolean, vitals: Vitals, injuries: List<Injury>): TriageEvaluation {
        // Under 8 counts as pediatric and only swaps the respiratory limits below, so age 8
        // already uses the adult limit.
        val pediatric = age < 8

        // MINIMAL: walking wounded
        if (ambulatory && vitals.rr > 0 && vitals.gcs >= 14)
            // Tested before every vital-sign rule, so an ambulatory patient with GCS 14 and
            // positive RR is MINIMAL even with HR 150 or SBP 80.
            return TriageEvaluation(Triage.MINIMAL, listOf("Ambulatory, follows commands"))

        // EXPECTANT: apnea after airway repositioning
        if (vitals.rr == 0)
            return TriageEvaluation(Triage.EXPECTANT, listOf("Apneic after airway repositioning"))

        // EXPECTANT: no pulse / profoundly unresponsive — hr == 0 treated as no pulse
        if (vitals.gcs <= 3 && vitals.hr == 0)
            return TriageEvaluation(Triage.EXPECTANT, listOf("No pulse, unresponsive"))

        // Reasons are collected rather than returned early, so every IMMEDIATE driver is reported;
        // GCS 3 with HR 40 misses the pulse rule and lands here through the GCS check.
        val rationale = mutableListOf<String>()

        // Respiratory (age-dependent thresholds)
        if (pediatric) {
            if (vitals.rr > 45) rationale.add("Child abnormal respiration (RR ${vitals.rr} > 45)")
            if (vitals.rr < 15) rationale.add("Child abnormal respiration (RR ${vitals.rr} < 15)")
        } else {
            // Adults have no lower breathing limit here, so a non-ambulatory adult with RR 5 and
            // otherwise normal vitals ends DELAYED.
            if (vitals.rr > 30) rationale.add("Adult tachypnea (RR ${vitals.rr} > 30)")
        }
        // Perfusion
        if (vitals.hr > 120) rationale.add("Perfusion compromised (HR ${vitals.hr} > 120 bpm)")
        // Hemodynamic instability
        if (vitals.sbp < 90) rationale.add("Hypotension (SBP ${vitals.sbp} < 90 mmHg)")
        // Hypoxia
        if (vitals.spo2 < 90) rationale.add("Severe hypoxia (SpO₂ ${vitals.spo2}% < 90%)")
        // Mental status
        if (vitals.gcs < 13) rationale.add("Altered mental status (GCS ${vitals.gcs} < 13)")
        // Combined drivers
        if (injuries.contains(Injury.HEMORRHAGE) && vitals.sbp < 100)
            // Catches bleeding at SBP 90–99, where the hypotension rule stays silent; SBP 85 with
            // HEMORRHAGE gives both reasons.
            rationale.add("Hemorrhage with SBP ${vitals.sbp} < 100 mmHg")
        if (injuries.contains(Injury.INHALATION) && vitals.spo2 < 94)
            rationale.add("Inhalation injury with SpO₂ ${vitals.spo2}% < 94%")

        if (rationale.isNotEmpty()) return TriageEvaluation(Triage.IMMEDIATE, rationale)

        // DELAYED: breathing, perfusing, conscious, can't walk out
        return TriageEvaluation(
            Triage.DELAYED, listOf("Breathing, perfusing, follows commands, non-ambulatory")
        )
    }

    /**
     * Tags are uppercased, suffixes that are not integers are skipped, and the lowest free number
     * from 1 is chosen: with prefix-01 and prefix-03 taken, prefix-02 comes back.
     */
    fun nextAvailableTag(teamName: String, existingPatients: List<Patient>): String {
        val prefix = FieldTeam.fromName(teamName).tagPrefix
        val used = existingPatients
            .map { it.tag.uppercase() }
            .filter { it.startsWith("$prefix-") }
            .mapNotNull { tag ->
                tag.removePrefix("$prefix-").toIntOrNull()
            }
            .toSet()

        var number = 1
        while (number in used) {
            number++
        }
        // Padding only reaches two digits, so number 100 yields prefix-100.
        return "$prefix-${number.toString().padStart(2, '0')}"
    }

    fun validateIntake(
        age: Int?,
        hr: Int?,
        sbp: Int?,
        dbp: Int?,
        spo2: Int?,
        rr: Int?,
        gcs: Int?,
        symptoms: String,
    ): IntakeValidationResult {
        val errors = mutableListOf<String>()
        // A null value is never in a range, so each missing field adds its own error; all errors
        // are gathered and validity means none were found.
        if (age !in 0..130) errors.add("Age must be between 0 and 130.")
        if (hr !in 0..300) errors.add("HR must be between 0 and 300 bpm.")
        if (sbp !in 0..300) errors.add("SBP must be between 0 and 300 mmHg.")
        if (dbp !in 0..200) errors.add("DBP must be between 0 and 200 mmHg.")
        if (spo2 !in 0..100) errors.add("SpO₂ must be between 0 and 100%.")
        if (rr !in 0..120) errors.add("RR must be between 0 and 120 /min.")
        if (gcs !in 3..15) errors.add("GCS must be between 3 and 15.")
        if (symptoms.length > 1000) errors.add("Symptoms note must be 1000 characters or fewer.")
        return IntakeValidationResult(errors.isEmpty(), errors)
    }

    /**
     * Deduplication ignores case and keeps the first spelling, and the cap applies afterwards: "
     * a, A ,b,,c" with maxItems 2 gives a and b.
     */
    fun parseCommaList(raw: String, maxItems: Int = 20): List<String> {
        return raw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
            .take(maxItems)
    }
}
