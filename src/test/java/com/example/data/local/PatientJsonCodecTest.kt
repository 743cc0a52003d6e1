/*
 * Checks PatientJsonCodec: an encode–decode round trip, records that decodeOrNull rejects with
 * null, and how optional fields get defaults and normalisation. `json` encodes the sample patient
 * and then edits the JSON tree, so each case differs from a valid record by one targeted change.
 */
package com.example.data.local

import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatientJsonCodecTest {
    /**
     * The fields are chosen to be non-default (EXPECTANT, AIR, non-empty lists, a fractional
     * weight), so the round trip would show any field that gets dropped or reset.
     */
    private val patient = Patient(
        "id-1", "C-04", "Charlie", 74, 72.5, true, Vitals(58, 86, 50, 88, 10, 9),
        listOf(Injury.INHALATION, Injury.BURNS), listOf("sulfa", "latex"), listOf("apixaban"),
        "Smoke exposure, drowsy", Triage.EXPECTANT, Transport.AIR, 1_764_360_180_000L,
        listOf("Altered mental status", "Hypotension"),
    )
    private fun json(edit: JSONObject.() -> Unit) =
        JSONObject(PatientJsonCodec.encode(patient)).apply(edit).toString()

    @Test fun encodeThenDecodeKeepsEveryField() {
        assertEquals(patient, PatientJsonCodec.decodeOrNull(PatientJsonCodec.encode(patient)))
    }

    /**
     * Each case breaks one rule: unparsable text, a blank id or tag, a missing required field, age
     * 131, weight 0.5 or 301, a missing rr, gcs 2, spo2 101, or vitals that are not an object.
     */
    @Test fun malformedOrImplausibleRecordsDecodeToNull() {
        val bad = listOf(
            "not json",
            json { put("id", "  ") }, json { put("tag", "") },
            json { remove("age") }, json { remove("ambulatory") }, json { remove("vitals") },
            json { put("age", 131) }, json { put("weightKg", 0.5) }, json { put("weightKg", 301.0) },
            json { getJSONObject("vitals").remove("rr") }, json { getJSONObject("vitals").put("gcs", 2) },
            json { getJSONObject("vitals").put("spo2", 101) },
            json { put("vitals", "none") },
        )
        // The index and raw JSON in the message show which case decoded when it should not have.
        bad.forEachIndexed { i, raw -> assertNull("case $i: $raw", PatientJsonCodec.decodeOrNull(raw)) }
    }

    /**
     * Missing triage, transport and createdAt default to DELAYED, AWAITING and 0, and missing text
     * and lists become empty. An unknown team becomes "Alpha". Unknown injury names are dropped
     * and known ones match regardless of case. Meds are trimmed, and blank ones are removed.
     */
    @Test fun optionalFieldsFallBackToDefaultsAndAreNormalised() {
        val decoded = PatientJsonCodec.decodeOrNull(json {
            listOf("triage", "transport", "createdAt", "symptoms", "allergies", "rationale").forEach { remove(it) }
            put("team", "echo")
            put("injuries", JSONArray(listOf("BURNS", "shrapnel", "fracture")))
            put("meds", JSONArray(listOf(" warfarin ", "", "  ")))
        })!!
        assertEquals("Alpha", decoded.team)
        assertEquals(Triage.DELAYED, decoded.triage)
        assertEquals(Transport.AWAITING, decoded.transport)
        assertEquals(0L, decoded.createdAt)
        assertEquals("", decoded.symptoms)
        assertEquals(emptyList<String>(), decoded.allergies + decoded.rationale)
        assertEquals(listOf(Injury.BURNS, Injury.FRACTURE), decoded.injuries)
        assertEquals(listOf("warfarin"), decoded.meds)

        // A known team in lower case is capitalised, a negative createdAt is raised to 0, and 1200
        // characters of symptoms are cut to 1000.
        val clamped = PatientJsonCodec.decodeOrNull(json {
            put("team", "bravo"); put("createdAt", -5L); put("symptoms", "s".repeat(1200))
        })!!
        assertEquals("Bravo", clamped.team)
        assertEquals(0L, clamped.createdAt)
        assertEquals(1000, clamped.symptoms.length)
    }
}
