/*
 * Converts a Patient to a JSON string and back. Encoding nests the vitals under "vitals", stores
 * injuries as their codes and triage and transport as enum names. decodeOrNull reverses this
 * through the model lookups and checks ranges as it goes. It returns null, never throwing, when
 * any required key is missing, a value is out of range or the JSON fails to parse.
 */
package com.example.data.local

import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import org.json.JSONArray
import org.json.JSONObject

object PatientJsonCodec {

    /**
     * The injury codes and enum names written here are what decodeOrNull maps back through
     * Injury.fromCode, Triage.fromRaw and Transport.fromRaw.
     */
    fun encode(patient: Patient): String {
        val vitals = JSONObject().apply {
            put("hr", patient.vitals.hr)
            put("sbp", patient.vitals.sbp)
            put("dbp", patient.vitals.dbp)
            put("spo2", patient.vitals.spo2)
            put("rr", patient.vitals.rr)
            put("gcs", patient.vitals.gcs)
        }

        val json = JSONObject().apply {
            put("id", patient.id)
            put("tag", patient.tag)
            put("team", patient.team)
            put("age", patient.age)
            put("weightKg", patient.weightKg)
            put("ambulatory", patient.ambulatory)
            put("vitals", vitals)
            put("injuries", JSONArray(patient.injuries.map { it.code }))
            put("allergies", JSONArray(patient.allergies))
            put("meds", JSONArray(patient.meds))
            put("symptoms", patient.symptoms)
            put("triage", patient.triage.name)
            put("transport", patient.transport.name)
            put("createdAt", patient.createdAt)
            put("rationale", JSONArray(patient.rationale))
        }

        return json.toString()
    }

    fun decodeOrNull(rawJson: String): Patient? {
        return try {
            val json = JSONObject(rawJson)
            val id = json.optString("id", "").trim()
            val tag = json.optString("tag", "").trim()
            val team = json.optString("team", "").trim()
            // Only id and tag are required to be non-blank after trimming; a blank team still
            // reaches FieldTeam.fromName.
            if (id.isEmpty() || tag.isEmpty()) return null

            // getInt and getDouble throw when the key is missing or not numeric, and the catch
            // below turns that into null.
            val age = json.getInt("age")
            val weightKg = json.getDouble("weightKg")
            // Bounds are inclusive, so age 130 and weight 300.0 pass, while age 131 or weight 0.5
            // reject the whole record.
            if (age !in 0..130 || weightKg.isNaN() || weightKg !in 1.0..300.0) return null

            val ambulatory = json.getBoolean("ambulatory")
            val vitalsJson = json.getJSONObject("vitals")
            val vitals = Vitals(
                hr = vitalsJson.getInt("hr"),
                sbp = vitalsJson.getInt("sbp"),
                dbp = vitalsJson.getInt("dbp"),
                spo2 = vitalsJson.getInt("spo2"),
                rr = vitalsJson.getInt("rr"),
                gcs = vitalsJson.getInt("gcs"),
            )
            // Reject records whose vitals fall outside plausible ranges.
            if (
                vitals.hr !in 0..300 ||
                vitals.sbp !in 0..300 ||
                vitals.dbp !in 0..200 ||
                vitals.spo2 !in 0..100 ||
                vitals.rr !in 0..120 ||
                vitals.gcs !in 3..15
            ) {
                return null
            }

            // Codes that Injury.fromCode maps to null are dropped one by one rather than rejecting
            // the record.
            val injuries = toStringList(json.optJSONArray("injuries")).mapNotNull { Injury.fromCode(it) }
            val allergies = toStringList(json.optJSONArray("allergies"))
            val meds = toStringList(json.optJSONArray("meds"))
            // Symptoms are cut to their first 1000 characters, and a missing value becomes an
            // empty string.
            val symptoms = json.optString("symptoms", "").take(1000)
            val triage = Triage.fromRaw(json.optString("triage"))
            val transport = Transport.fromRaw(json.optString("transport"))
            // A missing createdAt becomes 0 and a negative one is clamped up, so -5 becomes 0.
            val createdAt = json.optLong("createdAt", 0L).coerceAtLeast(0L)
            val rationale = toStringList(json.optJSONArray("rationale"))

            Patient(
                id = id,
                tag = tag,
                team = FieldTeam.fromName(team).displayName,
                age = age,
                weightKg = weightKg,
                ambulatory = ambulatory,
                vitals = vitals,
                injuries = injuries,
                allergies = allergies,
                meds = meds,
                symptoms = symptoms,
                triage = triage,
                transport = transport,
                createdAt = createdAt,
                rationale = rationale,
            )
        } catch (e: Exception) {
            // Every exception, whether from parsing, required-key access or model construction,
            // produces the same null result.
            null
        }
    }

    /**
     * Each element is read as a string, trimmed and kept only if non-blank, and a null array
     * yields an empty list. For example, ["  a", "", "b "] becomes ["a", "b"].
     */
    private fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val value = arr.optString(i, "").trim()
            if (value.isNotEmpty()) out.add(value)
        }
        return out
    }
}
