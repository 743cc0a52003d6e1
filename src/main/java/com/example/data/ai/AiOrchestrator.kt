/*
 * Chooses whether a bedside assessment or a regional sitrep comes from the on-device model, the
 * cloud gateway or the local protocol engine, based on the network mode and real connectivity.
 * Each public run method builds the rules-engine fallback text first. It then tries the chosen
 * model path and returns an AiResult whose source and degradationReason record what happened.
 * Latency is measured from one start timestamp taken at the top of each run method. Prompts are
 * plain text capped at MAX_PROMPT_CHARS; the sitrep prompt embeds a hand-built JSON payload.
 * Coroutine cancellation is rethrown everywhere rather than turned into a fallback.
 */
package com.example.data.ai

import android.util.Log

import com.example.domain.engine.ClinicalAlert
import com.example.domain.engine.RegionalEngine
import com.example.domain.engine.RegionalSynthesis
import com.example.domain.model.AiResult
import com.example.domain.model.AiSource
import com.example.domain.model.NetworkMode
import com.example.domain.model.OnDeviceAiStatus
import com.example.domain.model.Patient
import com.example.domain.model.Triage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

/**
 * Both gateways are constructor parameters with defaults, so other implementations can be passed
 * in without changing the routing logic.
 */
class AiOrchestrator(
    private val cloudGateway: CloudAiGateway = FirebaseAiLogicGateway(),
    private val onDeviceGateway: OnDeviceAiGateway = AndroidOnDeviceProbe()
) {
    companion object {
        /**
         * Log tag used only by safeLogError.
         */
        private const val TAG = "AegisAiOrchestrator"
        const val DEFAULT_CLOUD_MODEL = "gemini-3.5-flash-lite"
        /**
         * The cloud gateway's timeout; it also words the timeout messages (35_000 / 1000 = 35 s).
         */
        const val CLOUD_TIMEOUT_MS = 35_000L
        /**
         * Both prompt builders cut their finished prompt to this many characters with take, so an
         * oversized payload loses its tail rather than its instruction line.
         */
        private const val MAX_PROMPT_CHARS = 2400
    }

    /**
     * Reads the gateway property on every call, so it reflects whatever the gateway currently
     * reports.
     */
    fun getActiveCloudModelName(): String = cloudGateway.modelDisplayName

    /**
     * Probes the on-device AI gateway for availability.
     * Any failure other than cancellation is reported as [OnDeviceAiStatus.ERROR].
     */
    suspend fun probeOnDeviceStatus(): OnDeviceAiStatus {
        return try {
            onDeviceGateway.checkAvailability()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            OnDeviceAiStatus.ERROR
        }
    }

    /**
     * Runs a Bedside AI assessment using connectivity and mode routing:
     * 1. OFFLINE_FIELD Mode: uses the on-device model if it is READY;
     *    otherwise falls back to the local protocol engine.
     * 2. ONLINE_UPLINK Mode: runs cloud inference; a timeout, error or empty response
     *    falls back to the local protocol engine.
     * Without real connectivity in ONLINE_UPLINK Mode the local protocol engine is used directly.
     *
     * [onStreamUpdate] is passed to the cloud gateway for streaming updates.
     */
    suspend fun runBedsideAssessment(
        patient: Patient,
        alerts: List<ClinicalAlert>,
        networkMode: NetworkMode,
        hasRealConnectivity: Boolean,
        onStreamUpdate: (String) -> Unit = {}
    ): AiResult {
        // Taken before building the prompt and fallback, so reported latency includes that local
        // work.
        val startMs = System.currentTimeMillis()
        val prompt = buildBedsidePrompt(patient)
        // Computed eagerly even when a model later succeeds, so every branch has fallback text
        // ready.
        val fallback = RegionalEngine.generateLocalBedsideFallback(patient, alerts)

        // Scenario 1: OFFLINE FIELD MODE -> try on-device air-gapped inference, fall back to rules on failure.
        if (networkMode == NetworkMode.OFFLINE_FIELD) {
            return runOfflineOrFallback(prompt, fallback, startMs)
        }

        // Scenario 2: ONLINE_UPLINK MODE but device is offline -> fall back locally.
        if (!hasRealConnectivity) {
            // A result produced within the same millisecond would give 0; coerceAtLeast reports it
            // as 1 ms.
            val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
            return AiResult(
                content = fallback,
                source = AiSource.RULES,
                latencyMs = elapsed,
                degradationReason = "Device network unavailable — fell back to local protocol engine."
            )
        }

        // Scenario 3: ONLINE_UPLINK MODE -> call the cloud gateway.
        return runCloudOrFallback(prompt, fallback, startMs, onStreamUpdate)
    }

    /**
     * Runs a Regional Command AI Sitrep analysis using connectivity and mode routing:
     * 1. OFFLINE_FIELD Mode: generates the sitrep locally with the protocol engine.
     * 2. ONLINE_UPLINK Mode: Proxies cloud inference.
     */
    suspend fun runRegionalSitrep(
        synthesis: RegionalSynthesis,
        networkMode: NetworkMode,
        hasRealConnectivity: Boolean,
        onStreamUpdate: (String) -> Unit = {}
    ): AiResult {
        val startMs = System.currentTimeMillis()

        // The fallback is built before any mode check, while the cloud prompt is only built once
        // the cloud path is actually taken.
        val fallback = RegionalEngine.generateLocalSitrep(synthesis)

        // Scenario 1: OFFLINE_FIELD MODE -> skip any network calls; local logic immediately.
        if (networkMode == NetworkMode.OFFLINE_FIELD) {
            // Unlike the bedside path, offline sitreps never try the on-device model and go
            // straight to the rules engine.
            val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
            return AiResult(
                content = fallback,
                source = AiSource.RULES,
                latencyMs = elapsed,
                degradationReason = "Offline Field Mode active — generated locally with local protocol engine (0ms network latency)."
            )
        }

        // Scenario 2: ONLINE_UPLINK MODE but device is genuinely offline -> fall back locally.
        if (!hasRealConnectivity) {
            val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
            return AiResult(
                content = fallback,
                source = AiSource.RULES,
                latencyMs = elapsed,
                degradationReason = "Device has no active internet connection — generated locally with local protocol engine."
            )
        }

        // Scenario 3: ONLINE_UPLINK MODE -> call the cloud gateway.
        val prompt = buildRegionalSitrepPrompt(synthesis)
        return runCloudOrFallback(prompt, fallback, startMs, onStreamUpdate)
    }

    // ── Internal runners ────────────────────────────────────────

    private suspend fun runOfflineOrFallback(
        prompt: String,
        fallback: String,
        startMs: Long
    ): AiResult {
        // probeOnDeviceStatus turns failures into ERROR, so status always has a label for the
        // fallback reason below.
        val status = probeOnDeviceStatus()
        if (status == OnDeviceAiStatus.READY) {
            try {
                val text = onDeviceGateway.generateText(prompt)
                // Null or blank model output is not an error here; it simply falls through to the
                // rules result without logging. Usable text is trimmed before it is returned.
                if (!text.isNullOrBlank()) {
                    val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
                    return AiResult(text.trim(), AiSource.ANDROID_ON_DEVICE, elapsed)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Only a fixed message is logged; the exception details are dropped.
                safeLogError("On-device inference failed; using local protocol engine")
            }
        }
        // When the model was READY but produced nothing usable or threw, the reason text still
        // begins with the READY status label.
        return AiResult(
            content = fallback,
            source = AiSource.RULES,
            latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1L),
            degradationReason = "${status.label} — using local protocol engine (air-gapped)."
        )
    }

    private suspend fun runCloudOrFallback(
        prompt: String,
        fallback: String,
        startMs: Long,
        onStreamUpdate: (String) -> Unit
    ): AiResult {
        // Read once before the call so the log line and every degradation message name the same
        // model.
        val modelLabel = cloudGateway.modelDisplayName
        return try {
            val text = cloudGateway.generateTextStream(prompt, onStreamUpdate)
            val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
            // Cloud text is returned untrimmed, unlike on-device output; a whitespace-only reply
            // counts as empty.
            if (text.isNotBlank()) {
                AiResult(text, AiSource.CLOUD, elapsed)
            } else {
                AiResult(
                    content = fallback,
                    source = AiSource.RULES,
                    latencyMs = elapsed,
                    degradationReason = "Cloud Gemini ($modelLabel) returned an empty response — showing local protocol engine output."
                )
            }
        } catch (te: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must come
            // before the generic one. Otherwise a timeout would be rethrown instead of falling
            // back.
            safeLogError("Firebase AI Logic ($modelLabel) request timed out after ${CLOUD_TIMEOUT_MS / 1000}s")
            AiResult(
                content = fallback,
                source = AiSource.RULES,
                latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1L),
                degradationReason = "Cloud Gemini ($modelLabel) timed out after ${CLOUD_TIMEOUT_MS / 1000}s — fell back to local protocol engine."
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Limits the user-facing reason to 140 characters; a null message falls back to the
            // exception's simple class name.
            val reason = e.localizedMessage?.take(140) ?: e.javaClass.simpleName
            safeLogError("Firebase AI Logic ($modelLabel) generation failed: ${e.javaClass.simpleName}: ${e.localizedMessage}")
            AiResult(
                content = fallback,
                source = AiSource.RULES,
                latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1L),
                degradationReason = "Cloud Gemini ($modelLabel) unavailable ($reason) — fell back to local protocol engine."
            )
        }
    }

    private fun safeLogError(message: String) {
        // Log.e can throw a RuntimeException where android.util.Log is only a stub, such as plain
        // JVM tests. Swallowing it keeps logging from turning a fallback into a failure.
        try { Log.e(TAG, message) } catch (_: RuntimeException) {}
    }

    // ── Prompt builders ─────────────────────────────────────────

    fun buildBedsidePrompt(patient: Patient): String {
        // Empty lists become explicit placeholders, so the model sees "none" rather than a blank
        // field.
        val injuries = if (patient.injuries.isEmpty()) "none"
        else patient.injuries.joinToString(", ") { it.label }
        val allergies = if (patient.allergies.isEmpty()) "none reported"
        else patient.allergies.joinToString(", ")
        val meds = if (patient.meds.isEmpty()) "none reported"
        else patient.meds.joinToString(", ")
        // Blank notes become "none", and notes are cut to 320 characters before the overall prompt
        // cap applies.
        val symptoms = patient.symptoms.ifBlank { "none" }.take(320)

        val prompt = buildString {
            appendLine("You are a field paramedic triage assistant. In 3 terse bullet lines, give immediate bedside actions for the supplied age, HR, BP, SpO2, RR, GCS, injuries, allergies, medications, notes, and START category. Do not invent missing facts. Tell the responder to follow local protocol and confirm contraindications.")
            // toInt() drops the fractional part, e.g. a weight of 72.9 is sent as 72.
            appendLine("Age: ${patient.age} years | Weight: ${patient.weightKg.toInt()} kg | START: ${patient.triage.label}")
            appendLine("Vitals: HR ${patient.vitals.hr}, BP ${patient.vitals.sbp}/${patient.vitals.dbp}, SpO2 ${patient.vitals.spo2}%, RR ${patient.vitals.rr}, GCS ${patient.vitals.gcs}")
            appendLine("Injuries: $injuries")
            appendLine("Allergies: $allergies")
            appendLine("Medications: $meds")
            // Uses append rather than appendLine so the prompt has no trailing newline.
            append("Notes: $symptoms")
        }
        return prompt.take(MAX_PROMPT_CHARS)
    }

    fun buildRegionalSitrepPrompt(synthesis: RegionalSynthesis): String {
        // All four triage keys are always present; a category missing from triageCounts is sent as
        // 0.
        val countsJson = buildString {
            append("{")
            append("\"total\":${synthesis.totalCasualties},")
            append("\"immediate\":${synthesis.triageCounts[Triage.IMMEDIATE] ?: 0},")
            append("\"delayed\":${synthesis.triageCounts[Triage.DELAYED] ?: 0},")
            append("\"minimal\":${synthesis.triageCounts[Triage.MINIMAL] ?: 0},")
            append("\"expectant\":${synthesis.triageCounts[Triage.EXPECTANT] ?: 0}")
            append("}")
        }
        // Team names are escaped as JSON keys and counts are inserted as raw numbers; an empty map
        // yields {}.
        val teamsJson = synthesis.teamCounts.entries.joinToString(
            separator = ",",
            prefix = "{",
            postfix = "}"
        ) { entry -> "\"${jsonEscape(entry.key)}\":${entry.value}" }
        // Hospital names are escaped, while assigned count, bed capacity and the burnUnit flag are
        // written as raw JSON numbers or booleans.
        val allocationsJson = synthesis.allocations.joinToString(
            separator = ",",
            prefix = "[",
            postfix = "]"
        ) { alloc ->
            "{\"hospital\":\"${jsonEscape(alloc.hospital.name)}\",\"assigned\":${alloc.assignedCount}," +
                "\"capacity\":${alloc.hospital.bedsFree},\"burnUnit\":${alloc.hospital.burnUnit}}"
        }
        // Triage is written with the enum name, which needs no escaping; tag, destination and
        // modality label pass through jsonEscape.
        val queueJson = synthesis.transportQueue.joinToString(
            separator = ",",
            prefix = "[",
            postfix = "]"
        ) { entry ->
            "{\"tag\":\"${jsonEscape(entry.tag)}\",\"triage\":\"${entry.triage.name}\"," +
                "\"destination\":\"${jsonEscape(entry.destinationName)}\"," +
                "\"modality\":\"${jsonEscape(entry.modality.label)}\",\"score\":${entry.score}}"
        }
        val jsonPayload = "{\"counts\":$countsJson,\"teams\":$teamsJson," +
            "\"allocations\":$allocationsJson,\"queue\":$queueJson}"

        val prompt = buildString {
            appendLine("You are an incident-command operations officer for Operation Faultline (M6.9 Earthquake, Sector 4). Produce a concise SITREP with exactly 5 numbered sections: 1. Situation, 2. Triage, 3. Transport, 4. Hospital load, 5. Requests. Use ONLY the supplied JSON data. Do not invent facts or patient identities.")
            // The JSON follows the instruction line directly, after the newline that appendLine
            // adds.
            append(jsonPayload)
        }
        // The cap applies to instruction plus payload, so a long queue can leave the JSON
        // incomplete at the end.
        return prompt.take(MAX_PROMPT_CHARS)
    }

    /**
     * Escapes only backslash, double quote, newline, carriage return and tab; for example a"b
     * becomes a\"b. The builder is presized to the input length.
     */
    private fun jsonEscape(raw: String): String = buildString(raw.length) {
        raw.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
    }
}
