/*
 * Holds one immutable snapshot of the incident screen and derives from it the shown patient,
 * counts per triage level, a regional synthesis and the cloud-sync status line. The derived values
 * are getters, so each read recomputes from the current fields, and changes come by building a new
 * copy.
 */
package com.example.ui.state

import com.example.domain.data.ScenarioData
import com.example.domain.engine.RegionalEngine
import com.example.domain.engine.RegionalSynthesis
import com.example.domain.model.AiResult
import com.example.domain.model.NetworkMode
import com.example.domain.model.OnDeviceAiStatus
import com.example.domain.model.Patient
import com.example.domain.model.Triage

data class IncidentUiState(
    val patients: List<Patient> = ScenarioData.bundledPatients,
    val selectedPatientId: String = "drill-a-02",
    val networkMode: NetworkMode = NetworkMode.OFFLINE_FIELD,
    val hasDeviceConnectivity: Boolean = false,
    val authUser: AuthUserInfo? = null,
    val localStoredCount: Int = 0,
    val pendingCount: Int = 0,
    val guestRecordCount: Int = 0,
    val syncState: SyncStateKind = SyncStateKind.LOCAL_ONLY,
    val syncDetailMessage: String? = null,
    val onDeviceAiStatus: OnDeviceAiStatus = OnDeviceAiStatus.CHECKING,
    val bedsideAiResults: Map<String, AiResult> = emptyMap(),
    val bedsideAiStreamingText: Map<String, String> = emptyMap(),
    val bedsideAiBusyPatientId: String? = null,
    val regionalSitrepResult: AiResult? = null,
    val regionalSitrepStreamingText: String? = null,
    val regionalSitrepBusy: Boolean = false,
    val activeCloudModelName: String = "gemini-3.5-flash-lite",
    val intakeForm: IntakeFormState = IntakeFormState(),
    val boardFilter: BoardFilterState = BoardFilterState(),
    val noticeBanner: String? = null,
) {
    /**
     * Falls back to the patient tagged "A-02", then to the first patient, so an unknown id still
     * yields a patient; an empty list makes first() throw.
     */
    val selectedPatient: Patient
        get() = patients.firstOrNull { it.id == selectedPatientId }
            ?: patients.firstOrNull { it.tag == "A-02" }
            ?: patients.first()

    /**
     * Every Triage entry gets a key, with 0 when no patient has that level.
     */
    val triageCounts: Map<Triage, Int>
        get() = Triage.entries.associateWith { triage -> patients.count { it.triage == triage } }

    /**
     * Runs the engine over all patients on every read, with nothing cached.
     */
    val regionalSynthesis: RegionalSynthesis
        get() = RegionalEngine.synthesize(patients)

    /**
     * All three must hold: signed in, uplink mode chosen, and the device actually connected.
     */
    val canSyncToCloud: Boolean
        get() = authUser != null && networkMode == NetworkMode.ONLINE_UPLINK && hasDeviceConnectivity

    /**
     * Branches are tried in order and the first match wins. For example, signed in with syncState
     * SYNCED and pendingCount 2 shows "2 updates queued", because pending is checked before
     * SYNCED.
     */
    val cloudStatusSummary: String
        get() = when {
            authUser == null -> {
                // Zero shows the fixed drill message, and a count of 1 gives "1 field record saved
                // on this device".
                if (localStoredCount == 0) "12 drill records ready offline · Sign in to sync"
                else "$localStoredCount field ${if (localStoredCount == 1) "record" else "records"} saved on this device · Sign in to sync"
            }
            syncState == SyncStateKind.SYNCING -> "Syncing patient records…"
            syncState == SyncStateKind.UNAVAILABLE -> "Cloud unavailable. Records remain on this device."
            pendingCount > 0 -> "$pendingCount ${if (pendingCount == 1) "update" else "updates"} queued · Saved on this device"
            syncState == SyncStateKind.SYNCED -> "Patient records saved to Cloud"
            networkMode == NetworkMode.OFFLINE_FIELD -> "Offline Field Mode · Saved on this device"
            !hasDeviceConnectivity -> "No device connectivity · Saved on this device"
            else -> "Connected · Local cache ready"
        }
}
