/*
 * Tests how AiOrchestrator chooses who writes a bedside assessment or a regional sitrep, based on
 * the network mode and the connectivity flag. When the chosen model fails, it falls back to the
 * rule engine's text and records a degradation reason. FakeDevice counts availability probes and
 * FakeCloud records every streamed prompt, so each test can show which gateway was touched and
 * which was not. The `device` fake is shared across the calls in one test and is changed step by
 * step, so probe counts depend on the order of calls. JUnit builds a fresh instance, and so fresh
 * fakes, for every test.
 */
package com.example.data.ai

import com.example.domain.data.ScenarioData
import com.example.domain.engine.ContraindicationEngine
import com.example.domain.engine.RegionalEngine
import com.example.domain.model.AiResult
import com.example.domain.model.AiSource
import com.example.domain.model.NetworkMode
import com.example.domain.model.NetworkMode.OFFLINE_FIELD
import com.example.domain.model.NetworkMode.ONLINE_UPLINK
import com.example.domain.model.OnDeviceAiStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Test doubles of the app's two AI gateway interfaces. */
private class FakeDevice(var status: OnDeviceAiStatus, var text: String? = null) : OnDeviceAiGateway {
    var probes = 0
    /**
     * The counter goes up before the ERROR check, so a probe that crashes still counts toward the
     * total that the offline test asserts.
     */
    override suspend fun checkAvailability(): OnDeviceAiStatus {
        probes++
        return if (status == OnDeviceAiStatus.ERROR) error("probe crashed") else status
    }
    override suspend fun generateText(prompt: String) = text
}

private class FakeCloud(val answer: suspend (String, (String) -> Unit) -> String) : CloudAiGateway {
    val prompts = mutableListOf<String>()
    /**
     * Throwing here makes any non-streaming cloud call fail the test, which pins the orchestrator
     * to generateTextStream.
     */
    override suspend fun generateText(prompt: String) = error("the orchestrator streams")
    override suspend fun generateTextStream(prompt: String, onPartialText: (String) -> Unit): String {
        // The prompt is recorded before `answer` runs, so a call whose answer throws or hangs
        // still shows up in `prompts`.
        prompts += prompt
        return answer(prompt, onPartialText)
    }
}

@RunWith(RobolectricTestRunner::class)
class AiOrchestratorTest {
    /**
     * The alerts and expected fallback text come from the same engines, with the same inputs, as
     * the orchestrator's fallback path, so assertLocal can compare the exact string.
     */
    private val patient = ScenarioData.bundledPatients[0]
    private val alerts = ContraindicationEngine.evaluate(patient)
    private val localText = RegionalEngine.generateLocalBedsideFallback(patient, alerts)
    private val device = FakeDevice(OnDeviceAiStatus.UNSUPPORTED)

    /**
     * Every call builds a new orchestrator but reuses `device`, so probe counts add up across
     * calls; `updates` gathers each partial text the orchestrator passes to its callback.
     */
    private suspend fun run(cloud: FakeCloud, mode: NetworkMode, conn: Boolean, updates: MutableList<String> = mutableListOf()): AiResult =
        AiOrchestrator(cloud, device).runBedsideAssessment(patient, alerts, mode, conn) { updates += it }

    private fun assertLocal(r: AiResult, reason: String) {
        assertEquals(AiSource.RULES, r.source)
        assertEquals(localText, r.content)
        // The reason is forced non-null, and it is also the failure message, so a mismatch prints
        // the actual reason.
        assertTrue(r.degradationReason, r.degradationReason!!.contains(reason))
    }

    /**
     * Offline field mode probes the device model on every run and ignores the true connectivity
     * flag. UNSUPPORTED and a crashing probe fall back with their labels. READY text is trimmed,
     * and READY with blank text falls back as well. Four runs make four probes and leave the cloud
     * unused.
     */
    @Test fun offlineFieldProbesOnDeviceModelAndFallsBackWithItsStatus() = runBlocking {
        val cloud = FakeCloud { _, _ -> "cloud" }
        assertLocal(run(cloud, OFFLINE_FIELD, true), "${OnDeviceAiStatus.UNSUPPORTED.label} — using local protocol engine")
        device.status = OnDeviceAiStatus.ERROR
        assertLocal(run(cloud, OFFLINE_FIELD, true), OnDeviceAiStatus.ERROR.label)
        device.status = OnDeviceAiStatus.READY
        device.text = "  nano advice \n"
        // Latency is zeroed before comparing because it depends on wall-clock timing.
        assertEquals(AiResult("nano advice", AiSource.ANDROID_ON_DEVICE, 0), run(cloud, OFFLINE_FIELD, true).copy(latencyMs = 0))
        device.text = " "
        assertLocal(run(cloud, OFFLINE_FIELD, true), OnDeviceAiStatus.READY.label)
        assertEquals(4, device.probes)
        assertTrue(cloud.prompts.isEmpty())
    }

    /**
     * In online mode the partial texts reach the callback in order, and the prompt sent is exactly
     * buildBedsidePrompt(patient). Without connectivity the cloud is not called, so the prompt
     * count stays at 1. The device is never probed in online mode.
     */
    @Test fun onlineWithConnectivityStreamsTheCloudModelElseUsesLocalEngine() = runBlocking {
        val cloud = FakeCloud { _, partial -> partial("Hel"); partial("Hello"); "Hello" }
        val updates = mutableListOf<String>()
        val r = run(cloud, ONLINE_UPLINK, true, updates)
        assertEquals(AiSource.CLOUD, r.source)
        assertEquals("Hello", r.content)
        assertEquals(listOf("Hel", "Hello"), updates)
        assertEquals(listOf(AiOrchestrator(cloud, device).buildBedsidePrompt(patient)), cloud.prompts)
        assertLocal(run(cloud, ONLINE_UPLINK, false), "Device network unavailable")
        assertEquals(1, cloud.prompts.size)
        assertEquals(0, device.probes)
    }

    /**
     * A whitespace-only answer counts as empty. For a 144-character exception message, the reason
     * is expected to contain only its first 140 characters followed by " —". An exception with no
     * message shows its class name instead. A CancellationException escapes rather than becoming a
     * fallback.
     */
    @Test fun cloudEmptyOrFailingFallsBackAndCancellationPropagates() = runBlocking {
        assertLocal(run(FakeCloud { _, _ -> "  " }, ONLINE_UPLINK, true), "returned an empty response")
        val long = "x".repeat(140)
        assertLocal(run(FakeCloud { _, _ -> throw IllegalStateException(long + "TAIL") }, ONLINE_UPLINK, true), "unavailable ($long) —")
        assertLocal(run(FakeCloud { _, _ -> throw IllegalStateException() }, ONLINE_UPLINK, true), "(IllegalStateException)")
        val cancelled = runCatching { run(FakeCloud { _, _ -> throw CancellationException("left screen") }, ONLINE_UPLINK, true) }
        assertEquals("left screen", cancelled.exceptionOrNull()?.message)
    }

    /**
     * runTest runs on virtual time, so the hang costs nothing in real time. The clock reading
     * exactly CLOUD_TIMEOUT_MS shows the fallback came at that limit with no extra wait.
     */
    @Test fun cloudTimeoutFallsBackToLocalEngine() = runTest {
        val hanging = FakeCloud { _, _ -> withTimeout(AiOrchestrator.CLOUD_TIMEOUT_MS) { awaitCancellation() } }
        assertLocal(run(hanging, ONLINE_UPLINK, true), "timed out after 35s")
        assertEquals(AiOrchestrator.CLOUD_TIMEOUT_MS, testScheduler.currentTime)
    }

    /**
     * The sitrep uses the local RegionalEngine text offline, and also online without connectivity.
     * Only online with connectivity reaches the cloud, with buildRegionalSitrepPrompt as the
     * prompt. Unlike the bedside path, offline mode here never probes the device.
     */
    @Test fun regionalSitrepIsLocalOfflineAndFromTheCloudOnline() = runBlocking {
        val synthesis = RegionalEngine.synthesize(ScenarioData.bundledPatients)
        val cloud = FakeCloud { prompt, _ -> "SITREP " + prompt.length }
        val ai = AiOrchestrator(cloud, device)
        val offline = ai.runRegionalSitrep(synthesis, OFFLINE_FIELD, true)
        assertEquals(AiSource.RULES to RegionalEngine.generateLocalSitrep(synthesis), offline.source to offline.content)
        assertEquals(AiSource.RULES, ai.runRegionalSitrep(synthesis, ONLINE_UPLINK, false).source)
        assertTrue(cloud.prompts.isEmpty())
        assertEquals(AiSource.CLOUD, ai.runRegionalSitrep(synthesis, ONLINE_UPLINK, true).source)
        assertEquals(listOf(ai.buildRegionalSitrepPrompt(synthesis)), cloud.prompts)
        assertEquals(0, device.probes)
    }
}
