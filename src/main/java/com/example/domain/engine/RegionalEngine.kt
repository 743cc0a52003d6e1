/*
 * Turns a list of triaged patients into a regional picture: counts per triage class and field
 * team, a greedy hospital allocation, a transport queue, and plain-text situation and bedside
 * summaries. synthesize ranks Immediate and Delayed patients by priorityScore and walks them in
 * that order. Each one gets the best hospital that still has free beds, so earlier patients can
 * use up capacity that later ones needed. generateLocalSitrep only reads a RegionalSynthesis built
 * by synthesize, while the bedside fallback works from one patient and its alerts.
 */
package com.example.domain.engine

import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Triage
import kotlin.math.max

object RegionalEngine {

    private val referenceHospitals = listOf(
        Hospital("st_mercy", "St. Mercy Level I Trauma", 1, 6, 2, true, 42, 14, false),
        Hospital("ridgeview", "Ridgeview Regional", 2, 14, 4, false, 25, 10, false),
        Hospital("valley_community", "Valley Community", 3, 22, 1, false, 12, 6, false),
        Hospital("northgate_childrens", "Northgate Children's", 1, 5, 3, true, 55, 18, true)
    )

    fun getReferenceHospitals(): List<Hospital> = referenceHospitals

    /**
     * Severity dominates: each severityWeight step adds 100, while instability adds points for GCS
     * below 15, SpO₂ below 95 and systolic pressure below 100. Example: GCS 9, SpO₂ 88, SBP 80
     * gives 24 + 14 + 20 = 58.
     */
    fun priorityScore(patient: Patient): Int {
        val v = patient.vitals
        val instability = (15 - v.gcs) * 4 + max(0, 95 - v.spo2) * 2 +
            max(0, 100 - v.sbp)
        return patient.triage.severityWeight * 100 + instability
    }

    fun synthesize(patients: List<Patient>, hospitals: List<Hospital> = referenceHospitals): RegionalSynthesis {
        // Every Triage entry gets a key, even when its count is zero.
        val triageCounts = Triage.entries.associateWith { t -> patients.count { it.triage == t } }
        // Keys are team display names; a patient whose team matches no display name, ignoring
        // case, is counted under no team.
        val teamCounts = FieldTeam.entries.associate { t -> 
            t.displayName to patients.count { it.team.equals(t.displayName, ignoreCase = true) }
        }

        // Only Immediate and Delayed patients are queued, highest score first, with equal scores
        // ordered by tag so the order is stable.
        val queued = patients.filter { it.triage == Triage.IMMEDIATE || it.triage == Triage.DELAYED }
            .sortedWith(compareByDescending<Patient> { priorityScore(it) }.thenBy { it.tag })

        val assigned = hospitals.associate { it.id to mutableListOf<String>() }
        val transportQueue = mutableListOf<TransportQueueEntry>()

        for (patient in queued) {
            val score = priorityScore(patient)
            // A hospital stays a candidate while the patients assigned to it in this run are fewer
            // than its bedsFree.
            val candidates = hospitals.filter { h ->
                val loadCount = assigned[h.id]?.size ?: 0
                loadCount < h.bedsFree
            }

            // With no bed anywhere the patient is held with no destination minutes; air is chosen
            // only for Immediate patients scoring above 340.
            if (candidates.isEmpty()) {
                transportQueue.add(
                    TransportQueueEntry(
                        patient.id, patient.tag, patient.age, patient.triage, score,
                        "HOLDING — CAPACITY FULL",
                        if (patient.triage == Triage.IMMEDIATE && score > 340) EvacModality.AIR else EvacModality.GROUND,
                        null
                    )
                )
                continue
            }

            val burnRequired = patient.triage == Triage.IMMEDIATE && patient.injuries.contains(Injury.BURNS)
            // Immediate burn patients go to burn units if one has a bed; otherwise they fall back
            // to any candidate rather than being held.
            val specialistFiltered = if (burnRequired) {
                candidates.filter { it.burnUnit }.ifEmpty { candidates }
            } else {
                candidates
            }

            // The comparator picks the minimum, so for Immediate patients the lowest traumaLevel
            // number wins first. Then under-16s favour pediatric specialists and others favour
            // non-specialists, then the shortest ground time decides, and remaining ties keep list
            // order.
            val isPediatric = patient.age < 16
            // Prefer higher trauma level for immediates, a matching pediatric specialty, then shortest ground time
            val best = specialistFiltered.minWith(
                compareBy<Hospital>(
                    { if (patient.triage == Triage.IMMEDIATE) it.traumaLevel else 0 },
                    { if (isPediatric) (if (!it.pediatricSpecialist) 1 else 0) else (if (it.pediatricSpecialist) 1 else 0) },
                    { it.groundMinutes }
                )
            )

            assigned[best.id]?.add(patient.tag)
            // Air needs all three: Immediate triage, a ground time over 20 minutes and a score
            // over 340; the recorded minutes follow the chosen mode.
            val modality = if (patient.triage == Triage.IMMEDIATE && best.groundMinutes > 20 && score > 340) {
                EvacModality.AIR
            } else {
                EvacModality.GROUND
            }

            transportQueue.add(
                TransportQueueEntry(
                    patient.id, patient.tag, patient.age, patient.triage, score, best.name, modality,
                    if (modality == EvacModality.AIR) best.airMinutes else best.groundMinutes
                )
            )
        }

        // Builds one allocation per input hospital, in input order, with tags in assignment order,
        // which is descending priority.
        val allocations = hospitals.map { h ->
            val tags = assigned[h.id]?.toList() ?: emptyList()
            HospitalAllocation(h, tags.size, tags)
        }

        return RegionalSynthesis(
            triageCounts, teamCounts, allocations, transportQueue, patients.size
        )
    }

    fun generateLocalSitrep(synthesis: RegionalSynthesis): String {
        val activeTeams = synthesis.teamCounts.count { it.value > 0 }
        val red = synthesis.triageCounts[Triage.IMMEDIATE] ?: 0
        val yellow = synthesis.triageCounts[Triage.DELAYED] ?: 0
        val green = synthesis.triageCounts[Triage.MINIMAL] ?: 0
        val black = synthesis.triageCounts[Triage.EXPECTANT] ?: 0
        // These counts include held patients, whose entries also carry a modality.
        val air = synthesis.transportQueue.count { it.modality == EvacModality.AIR }
        val ground = synthesis.transportQueue.count { it.modality == EvacModality.GROUND }

        val hospitalCapacity = synthesis.allocations.joinToString("; ") { a ->
            "${a.hospital.name}: ${a.assignedCount}/${a.hospital.bedsFree} beds"
        }

        return buildString {
            appendLine("1. Situation: ${synthesis.totalCasualties} total casualties logged across $activeTeams active field teams (Operation Faultline · Sector 4).")
            appendLine("2. Triage: Red (Immediate) $red · Yellow (Delayed) $yellow · Green (Minimal) $green · Black (Expectant) $black.")
            appendLine("3. Transport: ${synthesis.transportQueue.size} queued for evacuation ($air AIR, $ground GROUND).")
            appendLine("4. Hospital load: $hospitalCapacity.")
            append("5. Requests: Dispatch additional ALS transport units for $red Red casualty backlog and expedite burn resuscitation supplies to St. Mercy Level I Trauma.")
        }
    }

    fun generateLocalBedsideFallback(patient: Patient, alerts: List<ClinicalAlert>): String {
        val rationale = patient.rationale.joinToString("; ")
        val alertMsgs = if (alerts.isEmpty()) {
            "No deterministic allergy or medication contraindications triggered; re-verify allergies and local protocol."
        } else {
            // Only the first two alerts are shown.
            alerts.take(2).joinToString(" | ") { "${it.severity.name}: ${it.title} — ${it.message}" }
        }

        return buildString {
            appendLine("• Triage ${patient.triage.label} (${patient.tag}, ${patient.age}y, ${patient.weightKg.toInt()} kg): $rationale.")
            appendLine("• Immediate action: Reassess ABCs, oxygen/hemorrhage control per ${patient.vitals.spo2}% SpO₂ and ${patient.vitals.sbp}/${patient.vitals.dbp} BP; prepare ${patient.transport.label} disposition.")
            append("• Safety & protocol: $alertMsgs Follow local medical protocol and confirm contraindications before administration.")
        }
    }
}
