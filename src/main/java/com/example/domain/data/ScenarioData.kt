/*
 * Builds a fixed set of twelve synthetic drill patients on first access to bundledPatients and
 * caches the result for the rest of the process. Each entry's raw inputs go through drillPatient,
 * which asks TriageEngine for the triage level and rationale, asks PediatricEngine for a weight
 * derived from age, and stamps a creation time from the entry's index. Triage is therefore
 * recomputed from current engine rules rather than fixed in this data, so a change to TriageEngine
 * changes what these drill patients show. DEFAULT_SELECTED_TAG matches the zone tag of drill-a-02,
 * one of the seeded patients.
 */
package com.example.domain.data

import com.example.domain.engine.PediatricEngine
import com.example.domain.engine.TriageEngine
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Vitals

/**
 * Pre-loaded synthetic MCI (mass-casualty incident) drill patients. The list
 * is defined once and built lazily.
 */
object ScenarioData {

    /** Anchor opening timestamp for the first seeded patient (Epoch millis). */
    private const val BASE_TIMESTAMP_MS = 1_764_360_000_000L

    /** Spacing between successively-seeded patients (3 minutes). */
    private const val THREE_MINUTES_MS = 180_000L

    /** Zone tag selected by default. */
    const val DEFAULT_SELECTED_TAG = "A-02"

    /**
     * The twelve bundled drill patients across four teams (Alpha..Delta).
     * Built once on first access.
     */
    val bundledPatients: List<Patient> by lazy { buildBundledPatients() }

    /**
     * Entries are grouped by zone: three in Alpha, four in Bravo, four in Charlie and one in
     * Delta, and their explicit index values run 0 through 11 in list order. The index is passed
     * by hand rather than taken from list position, so a new or reordered entry needs its own
     * index kept in step; two entries with the same index get identical createdAt values. The
     * patients span a range of ages, including children aged 4, 7 and 12, and both ambulatory and
     * non-ambulatory cases, so that engine output can be exercised across these inputs.
     */
    private fun buildBundledPatients(): List<Patient> = listOf(
        // --- Zone Alpha ---
        drillPatient(
            index = 0,
            id = "drill-a-01",
            zoneTag = "A-01",
            teamSector = "Alpha",
            age = 34,
            isAmbulatory = false,
            vitals = Vitals(hr = 138, sbp = 82, dbp = 50, spo2 = 86, rr = 34, gcs = 11),
            injuryMechanisms = listOf(Injury.HEMORRHAGE, Injury.BLUNT),
            allergies = emptyList(),
            medications = listOf("warfarin"),
            symptoms = "Crush injury left leg under collapsed slab, pale, diaphoretic",
            transport = Transport.AWAITING
        ),
        drillPatient(
            index = 1,
            id = "drill-a-02",
            zoneTag = "A-02",
            teamSector = "Alpha",
            age = 7,
            isAmbulatory = false,
            vitals = Vitals(hr = 150, sbp = 88, dbp = 55, spo2 = 91, rr = 48, gcs = 13),
            injuryMechanisms = listOf(Injury.BURNS, Injury.INHALATION),
            allergies = listOf("penicillin"),
            medications = emptyList(),
            symptoms = "Child with partial-thickness burns to arms, soot in nares, hoarse voice",
            transport = Transport.AWAITING
        ),
        drillPatient(
            index = 2,
            id = "drill-a-03",
            zoneTag = "A-03",
            teamSector = "Alpha",
            age = 52,
            isAmbulatory = true,
            vitals = Vitals(hr = 96, sbp = 132, dbp = 84, spo2 = 97, rr = 18, gcs = 15),
            injuryMechanisms = listOf(Injury.FRACTURE),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Deformed right wrist, walking, alert",
            transport = Transport.TREATED_ON_SITE
        ),

        // --- Zone Bravo ---
        drillPatient(
            index = 3,
            id = "drill-b-01",
            zoneTag = "B-01",
            teamSector = "Bravo",
            age = 68,
            isAmbulatory = false,
            vitals = Vitals(hr = 0, sbp = 0, dbp = 0, spo2 = 0, rr = 0, gcs = 3),
            injuryMechanisms = listOf(Injury.BLUNT),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Found unresponsive under debris, apneic after airway repositioned",
            transport = Transport.AWAITING
        ),
        drillPatient(
            index = 4,
            id = "drill-b-02",
            zoneTag = "B-02",
            teamSector = "Bravo",
            age = 45,
            isAmbulatory = false,
            vitals = Vitals(hr = 108, sbp = 118, dbp = 76, spo2 = 95, rr = 24, gcs = 15),
            injuryMechanisms = listOf(Injury.BLUNT, Injury.FRACTURE),
            allergies = listOf("morphine"),
            medications = emptyList(),
            symptoms = "Suspected femur fracture, cannot walk, oriented",
            transport = Transport.GROUND
        ),
        drillPatient(
            index = 5,
            id = "drill-b-03",
            zoneTag = "B-03",
            teamSector = "Bravo",
            age = 29,
            isAmbulatory = false,
            vitals = Vitals(hr = 126, sbp = 84, dbp = 52, spo2 = 93, rr = 28, gcs = 12),
            injuryMechanisms = listOf(Injury.PENETRATING, Injury.HEMORRHAGE),
            allergies = listOf("latex"),
            medications = listOf("oral contraceptive"),
            symptoms = "Glass shard to abdomen, tourniquet not applicable",
            transport = Transport.AWAITING
        ),
        drillPatient(
            index = 6,
            id = "drill-b-04",
            zoneTag = "B-04",
            teamSector = "Bravo",
            age = 4,
            isAmbulatory = true,
            vitals = Vitals(hr = 120, sbp = 98, dbp = 60, spo2 = 98, rr = 26, gcs = 15),
            injuryMechanisms = listOf(Injury.BLUNT),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Minor scalp laceration, crying, walking with parent",
            transport = Transport.TREATED_ON_SITE
        ),

        // --- Zone Charlie ---
        drillPatient(
            index = 7,
            id = "drill-c-01",
            zoneTag = "C-01",
            teamSector = "Charlie",
            age = 61,
            isAmbulatory = false,
            vitals = Vitals(hr = 112, sbp = 196, dbp = 110, spo2 = 90, rr = 26, gcs = 10),
            injuryMechanisms = listOf(Injury.BLUNT),
            allergies = listOf("sulfa"),
            medications = listOf("apixaban"),
            symptoms = "Head strike, confused, unequal pupils",
            transport = Transport.AIR
        ),
        drillPatient(
            index = 8,
            id = "drill-c-02",
            zoneTag = "C-02",
            teamSector = "Charlie",
            age = 38,
            isAmbulatory = false,
            vitals = Vitals(hr = 102, sbp = 124, dbp = 80, spo2 = 96, rr = 20, gcs = 15),
            injuryMechanisms = listOf(Injury.BURNS),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "18% TBSA burns to back, pain 8/10, alert",
            transport = Transport.AWAITING
        ),
        drillPatient(
            index = 9,
            id = "drill-c-03",
            zoneTag = "C-03",
            teamSector = "Charlie",
            age = 23,
            isAmbulatory = true,
            vitals = Vitals(hr = 88, sbp = 120, dbp = 78, spo2 = 99, rr = 16, gcs = 15),
            injuryMechanisms = emptyList(),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Anxiety, minor abrasions",
            transport = Transport.TREATED_ON_SITE
        ),
        drillPatient(
            index = 10,
            id = "drill-c-04",
            zoneTag = "C-04",
            teamSector = "Charlie",
            age = 74,
            isAmbulatory = false,
            vitals = Vitals(hr = 58, sbp = 86, dbp = 50, spo2 = 88, rr = 10, gcs = 9),
            injuryMechanisms = listOf(Injury.INHALATION),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Smoke exposure, bradycardic, drowsy",
            transport = Transport.AWAITING
        ),

        // --- Zone Delta ---
        drillPatient(
            index = 11,
            id = "drill-d-01",
            zoneTag = "D-01",
            teamSector = "Delta",
            age = 12,
            isAmbulatory = false,
            vitals = Vitals(hr = 132, sbp = 92, dbp = 58, spo2 = 94, rr = 30, gcs = 14),
            injuryMechanisms = listOf(Injury.FRACTURE, Injury.BLUNT),
            allergies = emptyList(),
            medications = emptyList(),
            symptoms = "Open tib-fib fracture, alert, cannot walk",
            transport = Transport.AWAITING
        )
    )

    /**
     * Maps the descriptive argument names onto Patient's shorter fields (zoneTag to tag,
     * teamSector to team, isAmbulatory to ambulatory, injuryMechanisms to injuries, medications to
     * meds). Only age, ambulatory status, vitals and injuries reach TriageEngine.evaluate.
     * Allergies, medications, symptoms and transport are copied straight into the Patient and play
     * no part in the computed triage. Weight is never supplied by the caller and comes only from
     * the age passed to PediatricEngine.drillWeightKg.
     */
    private fun drillPatient(
        index: Int,
        id: String,
        zoneTag: String,
        teamSector: String,
        age: Int,
        isAmbulatory: Boolean,
        vitals: Vitals,
        injuryMechanisms: List<Injury>,
        allergies: List<String>,
        medications: List<String>,
        symptoms: String,
        transport: Transport
    ): Patient {
        // Triage level and rationale are computed by TriageEngine rather than hard-coded.
        val evaluation = TriageEngine.evaluate(age, isAmbulatory, vitals, injuryMechanisms)
        // createdAt spaces patients three minutes apart from BASE_TIMESTAMP_MS: the Int index is
        // multiplied by a Long constant, so the product is computed as a Long. Index 4 gives
        // 1_764_360_000_000 + 720_000 = 1_764_360_720_000, and the last entry, index 11, gives
        // 1_764_360_000_000 + 1_980_000 = 1_764_361_980_000.
        return Patient(
            id = id,
            tag = zoneTag,
            team = teamSector,
            age = age,
            weightKg = PediatricEngine.drillWeightKg(age),
            ambulatory = isAmbulatory,
            vitals = vitals,
            injuries = injuryMechanisms,
            allergies = allergies,
            meds = medications,
            symptoms = symptoms,
            triage = evaluation.triage,
            transport = transport,
            createdAt = BASE_TIMESTAMP_MS + (index * THREE_MINUTES_MS),
            rationale = evaluation.rationale
        )
    }
}
