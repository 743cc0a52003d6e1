/*
 * Turns one patient record into a list of clinical alerts by running six independent rule groups
 * in a fixed order: allergies, anticoagulants, vital-sign thresholds, estrogen or contraceptive
 * use, NSAID risk and burns. Allergy and medication text is trimmed and lowercased, then matched
 * by substring, so entries such as "Penicillin V" still match. The object keeps no state; each
 * call builds a new list, with allergy alerts first in the order the allergies were listed.
 */
package com.example.domain.engine

import com.example.domain.model.Injury
import com.example.domain.model.Patient

object ContraindicationEngine {

    /**
     * Evaluates patient record for contraindications and safety alerts.
     */
    fun evaluate(patient: Patient): List<ClinicalAlert> {
        val alerts = mutableListOf<ClinicalAlert>()

        // 1. Allergy alerts (critical for penicillin and opioids, warning for others)
        patient.allergies.forEach { allergyRaw ->
            val allergy = allergyRaw.trim()
            // Blank or whitespace-only entries are skipped, so they never produce a generic
            // "Reported Allergy" warning.
            if (allergy.isEmpty()) return@forEach

            val allergenLower = allergy.lowercase()
            // Branches are tested top to bottom and only the first match fires, so each non-blank
            // entry yields exactly one alert. An entry like "penicillin, latex" yields only the
            // penicillin alert, and duplicate entries yield duplicate alerts.
            when {
                allergenLower.contains("penicillin") || allergenLower.contains("amoxicillin") -> {
                    alerts.add(
                        ClinicalAlert(
                            AlertSeverity.CRITICAL,
                            "Penicillin / Amoxicillin Allergy",
                            "Avoid amoxicillin/ampicillin; caution cephalosporins."
                        )
                    )
                }
                allergenLower.contains("morphine") || allergenLower.contains("opioid") || allergenLower.contains("codeine") -> {
                    alerts.add(
                        ClinicalAlert(
                            AlertSeverity.CRITICAL,
                            "Morphine / Opioid Allergy",
                            "Use ketamine or fentanyl with monitoring."
                        )
                    )
                }
                allergenLower.contains("latex") -> {
                    alerts.add(
                        ClinicalAlert(
                            AlertSeverity.WARNING,
                            "Latex Allergy",
                            "Use nitrile gloves / latex-free kit."
                        )
                    )
                }
                allergenLower.contains("sulfa") -> {
                    alerts.add(
                        ClinicalAlert(
                            AlertSeverity.WARNING,
                            "Sulfa Allergy",
                            "Avoid sulfonamide antibiotics."
                        )
                    )
                }
                else -> {
                    // The catch-all echoes the trimmed original text, not the lowercased form, in
                    // both title and message.
                    alerts.add(
                        ClinicalAlert(
                            AlertSeverity.WARNING,
                            "Reported Allergy: $allergy",
                            "Confirm reaction history and verify medications against $allergy."
                        )
                    )
                }
            }
        }

        // Normalized once and reused by rules 2, 4 and 5, with blank entries dropped. Unlike
        // allergies, medications matching no keyword add no alert.
        val normalizedMeds = patient.meds
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }

        // 2. Anticoagulant medication bleeding risk
        val hasAnticoag = normalizedMeds.any {
            // Substring match: "Apixaban 5mg" becomes "apixaban 5mg" and counts.
            it.contains("warfarin") || it.contains("apixaban") || it.contains("rivaroxaban")
        }
        // Only one anticoagulant alert is added, however many matching medications are listed.
        if (hasAnticoag) {
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.CRITICAL,
                    "Anticoagulated Patient",
                    "Expect severe bleeding; prioritize TXA and direct pressure."
                )
            )
        }

        // 3. Vital-based drug contraindications
        if (patient.vitals.sbp < 90) {
            // Hypotension takes precedence because the respiratory check is an else-if. SBP 85
            // with RR 8 yields only this alert, and the RR alert can fire only when SBP is 90 or
            // more.
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "Morphine Contraindication (Hypotension)",
                    "SBP ${patient.vitals.sbp} < 90 mmHg — avoid morphine due to hypotension risk."
                )
            )
        } else if (patient.vitals.rr < 12) {
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "Morphine Contraindication (Respiratory)",
                    "RR ${patient.vitals.rr} < 12 /min — avoid morphine due to respiratory depression risk."
                )
            )
        }

        // Independent of the branch above: SBP 180 adds nothing, while 181 adds this caution. SBP
        // cannot be both below 90 and above 180, so at most one SBP-based alert fires.
        if (patient.vitals.sbp > 180) {
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "Ketamine Caution (Hypertension)",
                    "SBP ${patient.vitals.sbp} > 180 mmHg — caution ketamine due to severe hypertension."
                )
            )
        }

        // 4. TXA (Tranexamic Acid) thrombosis caution for estrogen / contraceptive use
        val takesEstrogenOrContraceptives = normalizedMeds.any {
            // "Oral contraceptives" matches through the "contraceptive" substring.
            it.contains("estrogen") || it.contains("contraceptive")
        }
        if (takesEstrogenOrContraceptives) {
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "TXA Thrombosis Caution",
                    "Patient takes estrogen/contraceptive medication — evaluate thrombosis risk before TXA."
                )
            )
        }

        // 5. NSAID contraindication with active hemorrhage or antithrombotic medication
        val hasAntithrombotics = normalizedMeds.any {
            // Covers the anticoagulant keywords plus clopidogrel, so a warfarin patient gets both
            // the critical anticoagulant alert and this NSAID warning.
            it.contains("warfarin") || it.contains("apixaban") || it.contains("rivaroxaban") || it.contains("clopidogrel")
        }
        val hasHemorrhage = patient.injuries.contains(Injury.HEMORRHAGE)

        // Either condition alone is enough, and only one NSAID alert is added even when both hold.
        if (hasHemorrhage || hasAntithrombotics) {
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "Avoid Ibuprofen / NSAIDs",
                    "Active hemorrhage or antithrombotic therapy increases severe bleeding risk."
                )
            )
        }

        // 6. Succinylcholine caution with burn injury (hyperkalemia risk)
        if (patient.injuries.contains(Injury.BURNS)) {
            // Added whenever BURNS is in the injury list, regardless of vitals or medications.
            alerts.add(
                ClinicalAlert(
                    AlertSeverity.WARNING,
                    "Avoid Succinylcholine (Burns)",
                    "Burn injury carries hyperkalemia risk after 24 hours; prefer rocuronium if RSI indicated."
                )
            )
        }

        // An empty list means no rule fired. That happens with no allergies, no matching
        // medications, SBP 90 to 180, RR 12 or more, and neither hemorrhage nor burns.
        return alerts
    }
}
