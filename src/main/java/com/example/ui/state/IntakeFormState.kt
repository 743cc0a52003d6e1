/*
 * Holds the intake form's raw text inputs and selections as an immutable snapshot. From them it
 * derives a live triage preview and a weight estimate. previewEvaluation parses every vital and
 * checks its range before calling TriageEngine.
 */
package com.example.ui.state

import com.example.domain.engine.PediatricEngine
import com.example.domain.engine.TriageEngine
import com.example.domain.engine.TriageEvaluation
import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.Vitals

data class IntakeFormState(
    val team: FieldTeam = FieldTeam.ALPHA,
    val ageText: String = "30",
    val hrText: String = "110",
    val sbpText: String = "110",
    val dbpText: String = "70",
    val spo2Text: String = "96",
    val rrText: String = "22",
    val gcsText: String = "15",
    val ambulatory: Boolean = false,
    val injuries: Set<Injury> = emptySet(),
    val symptoms: String = "",
    val allergiesText: String = "",
    val medsText: String = "",
    val errors: List<String> = emptyList(),
    val saveError: String? = null,
    val saving: Boolean = false
) {
    /**
     * Returns null as soon as any field fails to parse or falls outside its range, so a partly
     * typed form shows no preview. For example, gcsText "2" parses but fails 3..15.
     */
    fun previewEvaluation(): TriageEvaluation? {
        val age = ageText.trim().toIntOrNull() ?: return null
        val hr = hrText.trim().toIntOrNull() ?: return null
        val sbp = sbpText.trim().toIntOrNull() ?: return null
        val dbp = dbpText.trim().toIntOrNull() ?: return null
        val spo2 = spo2Text.trim().toIntOrNull() ?: return null
        val rr = rrText.trim().toIntOrNull() ?: return null
        val gcs = gcsText.trim().toIntOrNull() ?: return null
        if (age !in 0..130) return null
        if (hr !in 0..300) return null
        if (sbp !in 0..300) return null
        if (dbp !in 0..200) return null
        if (spo2 !in 0..100) return null
        if (rr !in 0..120) return null
        if (gcs !in 3..15) return null
        return TriageEngine.evaluate(age, ambulatory, Vitals(hr, sbp, dbp, spo2, rr, gcs), injuries.toList())
    }

    fun previewWeightKg(): Double {
        // An unparsable age falls back to 30, while a parsed age is clamped, so "200" becomes 130.
        val age = ageText.trim().toIntOrNull()?.coerceIn(0, 130) ?: 30
        return PediatricEngine.estimateWeightKg(age)
    }
}
