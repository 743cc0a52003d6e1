/*
 * Holds the incident screen's state for a field triage workflow and exposes it as one uiState
 * StateFlow. Private MutableStateFlows for auth, network mode, selection, sync status, AI output,
 * intake form, board filters and a notice banner are merged with repository flows keyed by the
 * active scope. Action methods write those flows: patient writes go through LocalPatientRepository
 * under the current scope, then triggerSyncIfEligible starts a SyncCoordinator run only when a
 * user is signed in, the mode is ONLINE_UPLINK and the device is connected. A scope generation,
 * renewed from SyncCoordinator on each auth change, is captured by every sync and AI job, so
 * results that arrive after a scope switch are dropped.
 */
package com.example.ui.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.ai.AiOrchestrator
import com.example.data.local.LocalPatientRepository
import com.example.data.sync.SyncCoordinator
import com.example.data.sync.SyncOutcome
import com.example.domain.engine.ContraindicationEngine
import com.example.domain.engine.PediatricEngine
import com.example.domain.engine.TriageEngine
import com.example.domain.model.AiResult
import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.NetworkMode
import com.example.domain.model.OnDeviceAiStatus
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Built through the nested Factory. deviceConnectivityFlow is used two ways: it is combined into
 * uiState and collected in init, and its current value is read with .value at the moment an action
 * runs, which gates each sync and AI call.
 */
class IncidentViewModel(
    internal val localRepository: LocalPatientRepository,
    private val syncCoordinator: SyncCoordinator,
    private val aiOrchestrator: AiOrchestrator,
    private val deviceConnectivityFlow: StateFlow<Boolean>
) : ViewModel() {

    // ── Source-of-truth state flows ─────────────────────────────────────
    private val authUserFlow = MutableStateFlow<AuthUserInfo?>(null)
    /**
     * Storage scope key. It is "guest" while signed out and the user's uid once signed in. The
     * three flatMapLatest flows below re-subscribe to the repository whenever it changes.
     */
    private val activeScopeFlow = MutableStateFlow("guest")
    /**
     * Starts offline, so no sync runs until setNetworkMode switches to ONLINE_UPLINK.
     */
    private val networkModeFlow = MutableStateFlow(NetworkMode.OFFLINE_FIELD)
    /**
     * Default selection, also restored on sign-out. Nothing checks this id against the patient
     * list, so it can name a patient that is not present.
     */
    private val selectedPatientIdFlow = MutableStateFlow("drill-a-02")

    /**
     * Action methods set this directly. Results from a sync job land here only when the job's
     * captured generation still matches currentScopeGeneration.
     */
    private val syncStateFlow = MutableStateFlow(SyncStateKind.LOCAL_ONLY)
    private val syncDetailFlow = MutableStateFlow<String?>(null)
    private val onDeviceStatusFlow = MutableStateFlow(OnDeviceAiStatus.CHECKING)

    /**
     * Final bedside results are kept per patient id and survive until the next auth change.
     */
    private val bedsideResultsFlow = MutableStateFlow<Map<String, AiResult>>(emptyMap())
    /**
     * Partial streamed text per patient. It exists only while that patient's job runs and is
     * removed in the job's finally block.
     */
    private val bedsideStreamingFlow = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Holds one id only. Starting a second patient's assessment overwrites it with the newer id.
     */
    private val bedsideBusyIdFlow = MutableStateFlow<String?>(null)

    /**
     * The regional sitrep is a single result for the whole scope. regionalBusyFlow keeps more than
     * one sitrep from running at a time.
     */
    private val regionalResultFlow = MutableStateFlow<AiResult?>(null)
    private val regionalStreamingFlow = MutableStateFlow<String?>(null)
    private val regionalBusyFlow = MutableStateFlow(false)

    /**
     * Vitals are held as raw text and parsed only in registerIntakePatient, so invalid input can
     * sit in the form until submit.
     */
    private val intakeFormFlow = MutableStateFlow(IntakeFormState())
    private val boardFilterFlow = MutableStateFlow(BoardFilterState())
    /**
     * One-shot message. Actions set it and clearNoticeBanner removes it.
     */
    private val noticeBannerFlow = MutableStateFlow<String?>(null)

    // ── Derived flows from the local repository ─────────────────────────
    @OptIn(ExperimentalCoroutinesApi::class)
    private val patientsFlow = activeScopeFlow.flatMapLatest { scope ->
        localRepository.observeMergedPatients(scope)
    }

    /**
     * Follows the active scope, so the count switches to the new user's queue on sign-in or
     * sign-out.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pendingCountFlow = activeScopeFlow.flatMapLatest { scope ->
        localRepository.observePendingCount(scope)
    }

    /**
     * Record count for the active scope. It is exposed as localStoredCount in uiState.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val storedCountFlow = activeScopeFlow.flatMapLatest { scope ->
        localRepository.observeStoredRecordCount(scope)
    }

    /**
     * Fixed to the "guest" scope whatever the active scope is. A signed-in user can therefore
     * still see how many guest records importGuestRecordsToAccount could move.
     */
    private val guestCountFlow = localRepository.observeStoredRecordCount("guest")

    // ── In-flight sync job ──────────────────────────────────────────────
    private var activeSyncJob: Job? = null

    // ── Generation counter for stale snapshot guard ─────────────────────
    private var currentScopeGeneration: Long = 0

    /**
     * Both coroutines live in viewModelScope and end when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // The status is probed once, at construction. uiState shows CHECKING until this call
            // returns.
            onDeviceStatusFlow.value = aiOrchestrator.probeOnDeviceStatus()
        }

        // Listen for connectivity state changes to trigger auto background sync
        viewModelScope.launch {
            // A StateFlow emits its current value first, but at construction the mode is
            // OFFLINE_FIELD and auth is null, so that first value starts nothing. After that,
            // equal values are conflated, so only a change in connectivity reaches this block.
            deviceConnectivityFlow.collectLatest { isConnected ->
                if (isConnected) {
                    // Both gates are read at the moment connectivity turns true. A change of mode
                    // or auth without a change in connectivity is handled by setNetworkMode and
                    // onAuthStateChanged instead.
                    if (networkModeFlow.value == NetworkMode.ONLINE_UPLINK && authUserFlow.value != null) {
                        triggerSyncIfEligible()
                    }
                }
            }
        }
    }

    // ── Flow groupings (each within combine's 5-flow limit) ─────────────

    internal data class CoreSlice(
        val patients: List<Patient>,
        val selectedId: String,
        val networkMode: NetworkMode,
        val hasDeviceConnectivity: Boolean,
        val authUser: AuthUserInfo?
    )

    /**
     * Record counts and sync status, grouped so that uiState can combine them as a single flow.
     */
    internal data class StorageSlice(
        val localStoredCount: Int,
        val pendingCount: Int,
        val guestRecordCount: Int,
        val syncState: SyncStateKind,
        val syncDetail: String?
    )

    /**
     * This slice has seven fields, more than one combine call takes. aiSliceFlow therefore builds
     * it from two nested three-flow combines plus the status flow.
     */
    internal data class AiSlice(
        val onDeviceStatus: OnDeviceAiStatus,
        val bedsideResults: Map<String, AiResult>,
        val bedsideStreaming: Map<String, String>,
        val bedsideBusyId: String?,
        val regionalResult: AiResult?,
        val regionalStreaming: String?,
        val regionalBusy: Boolean
    )

    /**
     * Emits only after every source has emitted at least once. Until the repository's patients
     * flow emits, uiState keeps its IncidentUiState() initial value.
     */
    private val coreSliceFlow = combine(
        patientsFlow, selectedPatientIdFlow, networkModeFlow,
        deviceConnectivityFlow, authUserFlow
    ) { patients, selectedId, networkMode, hasDeviceConnectivity, authUser ->
        CoreSlice(patients, selectedId, networkMode, hasDeviceConnectivity, authUser)
    }

    /**
     * Counts come from scope-switched repository flows. Sync status comes from the local flows
     * written by the sync actions.
     */
    private val storageSliceFlow = combine(
        storedCountFlow, pendingCountFlow, guestCountFlow,
        syncStateFlow, syncDetailFlow
    ) { stored, pending, guest, syncState, syncDetail ->
        StorageSlice(stored, pending, guest, syncState, syncDetail)
    }

    /**
     * The three values are packed in a Triple as results, streaming, busy id. aiSliceFlow unpacks
     * them in that order.
     */
    private val bedsideAiCombinedFlow = combine(
        bedsideResultsFlow, bedsideStreamingFlow, bedsideBusyIdFlow
    ) { results, streaming, busyId -> Triple(results, streaming, busyId) }

    /**
     * Packed in a Triple in the same way, as result, streaming, busy.
     */
    private val regionalAiCombinedFlow = combine(
        regionalResultFlow, regionalStreamingFlow, regionalBusyFlow
    ) { result, streaming, busy -> Triple(result, streaming, busy) }

    /**
     * first, second and third map in order to the AiSlice constructor parameters. Reordering
     * either Triple without matching this call would swap fields of the same type.
     */
    private val aiSliceFlow = combine(
        onDeviceStatusFlow, bedsideAiCombinedFlow, regionalAiCombinedFlow
    ) { onDevice, bedside, regional ->
        AiSlice(
            onDevice, bedside.first, bedside.second, bedside.third,
            regional.first, regional.second, regional.third
        )
    }

    // ── Combined UI State ───────────────────────────────────────────────
    val uiState: StateFlow<IncidentUiState> = combine(
        coreSliceFlow, storageSliceFlow, aiSliceFlow,
        intakeFormFlow, combine(boardFilterFlow, noticeBannerFlow) { filter, notice -> filter to notice }
    ) { core, storage, ai, intake, filterNotice ->
        IncidentUiState(
            patients = core.patients,
            selectedPatientId = core.selectedId,
            networkMode = core.networkMode,
            hasDeviceConnectivity = core.hasDeviceConnectivity,
            authUser = core.authUser,
            localStoredCount = storage.localStoredCount,
            pendingCount = storage.pendingCount,
            guestRecordCount = storage.guestRecordCount,
            syncState = storage.syncState,
            syncDetailMessage = storage.syncDetail,
            onDeviceAiStatus = ai.onDeviceStatus,
            bedsideAiResults = ai.bedsideResults,
            bedsideAiStreamingText = ai.bedsideStreaming,
            bedsideAiBusyPatientId = ai.bedsideBusyId,
            regionalSitrepResult = ai.regionalResult,
            regionalSitrepStreamingText = ai.regionalStreaming,
            regionalSitrepBusy = ai.regionalBusy,
            activeCloudModelName = aiOrchestrator.getActiveCloudModelName(),
            intakeForm = intake,
            boardFilter = filterNotice.first,
            noticeBanner = filterNotice.second
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), IncidentUiState())

    // ── Network Connectivity & Selection Actions ────────────────────────

    fun setNetworkMode(mode: NetworkMode) {
        // Only a switch to ONLINE_UPLINK acts here. Switching away leaves any running sync job and
        // the current sync state as they are.
        networkModeFlow.value = mode
        if (mode == NetworkMode.ONLINE_UPLINK) {
            triggerSyncIfEligible()
        }
    }

    /**
     * Attempts a sync on resume. It does nothing unless every gate in triggerSyncIfEligible
     * passes.
     */
    fun onAppResumed() {
        triggerSyncIfEligible()
    }

    // ── Auth & Sync Actions ─────────────────────────────────────────────

    /**
     * Called when the auth state changes.
     * Invalidates old scope, cancels stale sync, clears AI scratch state,
     * and resets the sync snapshot when the scope switches.
     */
    fun onAuthStateChanged(uid: String?, email: String?) {
        // Identity is compared on both uid and email. A new email for the same uid still counts as
        // a change and invalidates the scope.
        val previousUid = authUserFlow.value?.uid
        val previousEmail = authUserFlow.value?.email

        // Re-reporting the same identity, for example null and null while signed out, keeps any
        // running sync and the AI results.
        if (previousUid == uid && previousEmail == email) return // No change

        // Cancel in-flight sync job immediately
        activeSyncJob?.cancel()

        // Invalidate writer generation so stale snapshots are ignored
        currentScopeGeneration = syncCoordinator.invalidateActiveScope()

        // A blank uid is handled as signed out, the same as null.
        if (uid.isNullOrBlank()) {
            authUserFlow.value = null
            activeScopeFlow.value = "guest"
            syncStateFlow.value = SyncStateKind.LOCAL_ONLY
            syncDetailFlow.value = null
            // Clear all AI scratch state
            bedsideResultsFlow.value = emptyMap()
            bedsideStreamingFlow.value = emptyMap()
            regionalResultFlow.value = null
            regionalStreamingFlow.value = null
            // Busy flags are not reset here. The running jobs' finally blocks clear them, and
            // their generation checks drop their results.
            selectedPatientIdFlow.value = "drill-a-02"
        } else {
            authUserFlow.value = AuthUserInfo(uid, email)
            // Switching the scope makes patientsFlow, pendingCountFlow and storedCountFlow
            // re-subscribe to this user's records.
            activeScopeFlow.value = uid
            // QUEUED stays shown if the mode is not ONLINE_UPLINK. It turns to UNAVAILABLE if the
            // device has no connectivity.
            syncStateFlow.value = SyncStateKind.QUEUED
            syncDetailFlow.value = null
            // Clear AI scratch state and stale sync details for fresh scope
            bedsideResultsFlow.value = emptyMap()
            bedsideStreamingFlow.value = emptyMap()
            regionalResultFlow.value = null
            regionalStreamingFlow.value = null
            // The old job was cancelled above, so its isActive is already false and this call can
            // start a job with the new generation.
            triggerSyncIfEligible()
        }
    }

    /**
     * Returns silently when signed out. Work only starts for an authenticated uid.
     */
    fun importGuestRecordsToAccount() {
        val uid = authUserFlow.value?.uid ?: return
        viewModelScope.launch {
            try {
                val importedCount = localRepository.importGuestRecordsToAccount(uid)
                if (importedCount > 0) {
                    // The noun follows the count: 1 gives "Saved 1 local record", 3 gives "Saved 3
                    // local records". A count of 0 shows no banner and starts no sync.
                    noticeBannerFlow.value = "Saved $importedCount local ${if (importedCount == 1) "record" else "records"} to your account."
                    // Trigger sync for the imported records
                    triggerSyncIfEligible()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine ends normally instead of
                // showing the import error banner.
                throw e
            } catch (e: Exception) {
                noticeBannerFlow.value = "Unable to import local records. Your guest records remain intact on this device."
            }
        }
    }

    /**
     * Unlike triggerSyncIfEligible, which returns silently on the auth and mode gates, this
     * explains each failed gate to the user.
     */
    fun triggerManualSync() {
        if (authUserFlow.value == null) {
            noticeBannerFlow.value = "Sign in with Google to sync patient records to Cloud."
            return
        }
        if (networkModeFlow.value != NetworkMode.ONLINE_UPLINK) {
            noticeBannerFlow.value = "Switch to Online Uplink to sync queued records."
            return
        }
        // Sets a detail message as well, where triggerSyncIfEligible only sets the state.
        if (!deviceConnectivityFlow.value) {
            syncStateFlow.value = SyncStateKind.UNAVAILABLE
            syncDetailFlow.value = "No device connectivity."
            return
        }
        // Even after these checks, no new job starts while a sync job is still active.
        triggerSyncIfEligible()
    }

    /**
     * The gates run in order: auth, then mode, then connectivity, then no overlapping job. Only
     * the connectivity gate changes state, to UNAVAILABLE, and it leaves the old detail text in
     * place.
     */
    internal fun triggerSyncIfEligible() {
        val auth = authUserFlow.value ?: return
        if (networkModeFlow.value != NetworkMode.ONLINE_UPLINK) return
        if (!deviceConnectivityFlow.value) {
            syncStateFlow.value = SyncStateKind.UNAVAILABLE
            return
        }

        // Prevent overlapping active sync jobs
        if (activeSyncJob?.isActive == true) return

        // The generation is captured before launch and compared after synchronize returns.
        // Example: the job captures 4, the user signs out and the generation becomes 5, so a
        // Synced result is ignored and the state stays LOCAL_ONLY.
        val gen = currentScopeGeneration
        activeSyncJob = viewModelScope.launch {
            syncStateFlow.value = SyncStateKind.SYNCING
            syncDetailFlow.value = null

            // Execute queue sync via coordinator with scope guard
            val result = syncCoordinator.synchronize(auth.uid, gen)
            // Each branch writes state only when the generation is unchanged, so a result that
            // arrives after an auth change cannot overwrite the new scope's state.
            when (result) {
                is SyncOutcome.Synced -> {
                    if (gen == currentScopeGeneration) {
                        syncStateFlow.value = SyncStateKind.SYNCED
                        syncDetailFlow.value = null
                    }
                }
                is SyncOutcome.PartialFailure -> {
                    // A partial failure is shown with the same UNAVAILABLE state as an outright
                    // unavailable result. Only the reason text tells them apart.
                    if (gen == currentScopeGeneration) {
                        syncStateFlow.value = SyncStateKind.UNAVAILABLE
                        syncDetailFlow.value = result.reason
                    }
                }
                is SyncOutcome.Unavailable -> {
                    if (gen == currentScopeGeneration) {
                        syncStateFlow.value = SyncStateKind.UNAVAILABLE
                        syncDetailFlow.value = result.reason
                    }
                }
                SyncOutcome.Skipped -> {
                    // No action needed
                }
            }
        }
    }

    // ── Patient Selection and Transport Actions ─────────────────────────

    fun selectPatient(patientId: String) {
        // No existence check is made. The id is stored as given.
        selectedPatientIdFlow.value = patientId
    }

    fun clearNoticeBanner() {
        noticeBannerFlow.value = null
    }

    // ── Intake Form Setters ─────────────────────────────────────────────

    fun updateIntakeTeam(team: FieldTeam) = intakeFormFlow.update { it.copy(team = team, errors = emptyList(), saveError = null) }
    /**
     * Each of these setters also clears the validation errors and saveError, so messages vanish as
     * soon as the user edits a field.
     */
    fun updateIntakeAge(value: String) = intakeFormFlow.update { it.copy(ageText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeHr(value: String) = intakeFormFlow.update { it.copy(hrText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeSbp(value: String) = intakeFormFlow.update { it.copy(sbpText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeDbp(value: String) = intakeFormFlow.update { it.copy(dbpText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeSpo2(value: String) = intakeFormFlow.update { it.copy(spo2Text = value, errors = emptyList(), saveError = null) }
    fun updateIntakeRr(value: String) = intakeFormFlow.update { it.copy(rrText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeGcs(value: String) = intakeFormFlow.update { it.copy(gcsText = value, errors = emptyList(), saveError = null) }
    fun updateIntakeAmbulatory(ambulatory: Boolean) = intakeFormFlow.update { it.copy(ambulatory = ambulatory, errors = emptyList(), saveError = null) }

    /**
     * Treats injuries as a set: a present injury is removed and a missing one is added. Unlike the
     * vitals setters, this keeps the validation errors and clears only saveError.
     */
    fun toggleIntakeInjury(injury: Injury) {
        intakeFormFlow.update {
            val nextInjuries = if (it.injuries.contains(injury)) {
                it.injuries - injury
            } else {
                it.injuries + injury
            }
            it.copy(injuries = nextInjuries, saveError = null)
        }
    }

    fun updateIntakeSymptoms(value: String) = intakeFormFlow.update { it.copy(symptoms = value, errors = emptyList(), saveError = null) }

    /**
     * Example: symptoms "chest pain " plus the spoken " short of breath" give "chest pain short of
     * breath". Blank speech is ignored, and errors and saveError are left as they are.
     */
    fun appendDictatedSymptoms(spokenText: String) {
        val cleanSpeech = spokenText.trim()
        if (cleanSpeech.isEmpty()) return
        intakeFormFlow.update {
            val combined = if (it.symptoms.isBlank()) {
                cleanSpeech
            } else {
                "${it.symptoms.trim()} $cleanSpeech"
            }
            // take(1000) keeps the first 1000 characters, so it is dictated text at the end that
            // gets cut, not earlier text.
            it.copy(symptoms = combined.take(1000))
        }
    }

    /**
     * These setters keep the validation errors. Allergies and meds are not passed to
     * validateIntake and are split later by parseCommaList.
     */
    fun updateIntakeAllergies(value: String) = intakeFormFlow.update { it.copy(allergiesText = value, saveError = null) }
    fun updateIntakeMeds(value: String) = intakeFormFlow.update { it.copy(medsText = value, saveError = null) }

    /**
     * Registers a patient from the intake form.
     *
     * Staged save handshake:
     * 1. Validate fields; return errors without navigating or clearing
     * 2. Compute patient with tag assignment
     * 3. Await local save via repository
     * 4. On success: select new patient, reset form, post confirmation, navigate
     * 5. On failure: preserve form, show save error
     */
    fun registerIntakePatient(onNavigateToBedside: () -> Unit) {
        // The form is read once. Edits made while the save is pending are replaced by the reset
        // that follows a successful save.
        val form = intakeFormFlow.value
        // Guard against concurrent submissions
        if (form.saving) return

        // toIntOrNull yields null for blank or non-numeric text: " 42 " gives 42, while "4.5" and
        // "" give null. validateIntake receives those nulls.
        val ageVal = form.ageText.trim().toIntOrNull()
        val hrVal = form.hrText.trim().toIntOrNull()
        val sbpVal = form.sbpText.trim().toIntOrNull()
        val dbpVal = form.dbpText.trim().toIntOrNull()
        val spo2Val = form.spo2Text.trim().toIntOrNull()
        val rrVal = form.rrText.trim().toIntOrNull()
        val gcsVal = form.gcsText.trim().toIntOrNull()

        val validation = TriageEngine.validateIntake(ageVal, hrVal, sbpVal, dbpVal, spo2Val, rrVal, gcsVal, form.symptoms)
        if (!validation.valid) {
            intakeFormFlow.update { it.copy(errors = validation.errors, saveError = null) }
            return
        }

        // The !! operators depend on validateIntake reporting invalid whenever one of these values
        // is null. Otherwise this line throws NullPointerException.
        val vitalsObj = Vitals(hr = hrVal!!, sbp = sbpVal!!, dbp = dbpVal!!, spo2 = spo2Val!!, rr = rrVal!!, gcs = gcsVal!!)
        val injuriesList = form.injuries.toList()

        val triageResult = TriageEngine.evaluate(age = ageVal!!, ambulatory = form.ambulatory, vitals = vitalsObj, injuries = injuriesList)
        // The tag is chosen against the patient list in the latest uiState snapshot for the active
        // scope.
        val assignedTag = TriageEngine.nextAvailableTag(form.team.displayName, uiState.value.patients)

        // A random UUID id makes each registration a new record. Symptoms are trimmed and capped
        // at 1000 characters here because updateIntakeSymptoms does not cap them.
        val newPatient = Patient(
            id = "pat-${UUID.randomUUID()}",
            tag = assignedTag,
            team = form.team.displayName,
            age = ageVal,
            weightKg = PediatricEngine.estimateWeightKg(ageVal),
            ambulatory = form.ambulatory,
            vitals = vitalsObj,
            injuries = injuriesList,
            allergies = TriageEngine.parseCommaList(form.allergiesText),
            meds = TriageEngine.parseCommaList(form.medsText),
            symptoms = form.symptoms.trim().take(1000),
            triage = triageResult.triage,
            transport = Transport.AWAITING,
            createdAt = System.currentTimeMillis(),
            rationale = triageResult.rationale
        )

        // Clear validation errors but do NOT clear the form yet — await save first.
        intakeFormFlow.update { it.copy(errors = emptyList(), saveError = null, saving = true) }

        // The scope is captured before launch, so the record is saved under the scope that was
        // active at submit even if auth changes during the save.
        val scope = activeScopeFlow.value
        viewModelScope.launch {
            try {
                // Everything after this line runs only if the local save returns without throwing.
                localRepository.savePatientLocally(scope, newPatient)

                // Save succeeded — update selection, reset form, post confirmation, navigate.
                selectedPatientIdFlow.value = newPatient.id
                // Reset the form to preset values, keeping the selected team
                intakeFormFlow.value = IntakeFormState(
                    team = form.team,
                    ageText = "30",
                    hrText = "110",
                    sbpText = "110",
                    dbpText = "70",
                    spo2Text = "96",
                    rrText = "22",
                    gcsText = "15",
                    ambulatory = false
                )
                // The banner, navigation, AI assessment and sync all follow a confirmed local
                // save, never a failed one.
                noticeBannerFlow.value = "Registered ${newPatient.tag} (${newPatient.triage.label}) locally."
                // runBedsideAssessmentForPatient launches its own coroutine and is not awaited, so
                // the sync trigger below runs without waiting for the AI.
                onNavigateToBedside()

                // Run Edge AI Bedside Assessment asynchronously
                runBedsideAssessmentForPatient(newPatient)

                // Auto-trigger cloud sync only after confirmed save
                triggerSyncIfEligible()
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as a save error.
                throw e
            } catch (e: Exception) {
                // Preserve the form so the user can retry, show save error.
                intakeFormFlow.update {
                    // saving is reset only on this path. On success the whole form is replaced by
                    // a new IntakeFormState.
                    it.copy(
                        saving = false,
                        saveError = "Patient could not be saved on this device. Please retry before clearing the intake."
                    )
                }
            }
        }
    }

    /**
     * Looks the patient up in the uiState snapshot. An unknown id, or a transport equal to the
     * current one, returns without writing.
     */
    fun updatePatientTransport(patientId: String, newTransport: Transport) {
        val patient = uiState.value.patients.find { it.id == patientId } ?: return
        if (patient.transport == newTransport) return

        val updatedPatient = patient.copy(transport = newTransport)
        // The scope is captured before launch, as in registerIntakePatient.
        val scope = activeScopeFlow.value
        viewModelScope.launch {
            try {
                localRepository.savePatientLocally(scope, updatedPatient)
                // Queue and sync the latest state if authenticated
                if (authUserFlow.value != null) {
                    // Set only for signed-in users; guest records are saved locally alone. If a
                    // sync job is already active, triggerSyncIfEligible starts none and the state
                    // stays QUEUED.
                    syncStateFlow.value = SyncStateKind.QUEUED
                    triggerSyncIfEligible()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                noticeBannerFlow.value = "Could not save transport update locally. Please retry."
            }
        }
    }

    // ── Patients Board Filters ──────────────────────────────────────────

    fun setBoardTriageFilter(triage: Triage?) = boardFilterFlow.update { it.copy(triageFilter = triage) }
    fun setBoardTransportFilter(transport: Transport?) = boardFilterFlow.update { it.copy(transportFilter = transport) }
    fun setBoardVitalsFilter(vitalsFilter: VitalsFilter) = boardFilterFlow.update { it.copy(vitalsFilter = vitalsFilter) }
    /**
     * Each setter above changes one field. This replaces the whole filter state with its defaults.
     */
    fun resetBoardFilters() {
        boardFilterFlow.value = BoardFilterState()
    }

    // ── AI Assessment Orchestration ─────────────────────────────────────

    fun runBedsideAssessment(patientId: String) {
        // Only patients in the current uiState snapshot can be assessed. An unknown id is ignored.
        val patient = uiState.value.patients.find { it.id == patientId } ?: return
        runBedsideAssessmentForPatient(patient)
    }

    private fun runBedsideAssessmentForPatient(patient: Patient) {
        // Only a repeat for the same patient is blocked. Example: A runs and B starts, so the busy
        // id becomes B; when A ends it leaves B in place, and when B ends the busy id becomes
        // null.
        if (bedsideBusyIdFlow.value == patient.id) return // Already active

        bedsideBusyIdFlow.value = patient.id
        // Clears earlier partial text before the new stream begins.
        bedsideStreamingFlow.update { it - patient.id } // clear previous stream scratchpad
        // Mode and connectivity are captured at start, so switching mode mid-run does not change
        // this call.
        val currentMode = networkModeFlow.value
        val currentConn = deviceConnectivityFlow.value

        // Evaluate contraindications to pass along with the AI assessment
        val engineAlerts = ContraindicationEngine.evaluate(patient)
        // The generation guards both the stream callback and the final result, so text from a
        // scope that has been left is never written.
        val gen = currentScopeGeneration

        viewModelScope.launch {
            try {
                // There is no catch here. If runBedsideAssessment throws or the job is cancelled,
                // the finally block still clears the stream and busy id, and the result map stays
                // unchanged.
                val result = aiOrchestrator.runBedsideAssessment(
                    patient = patient,
                    alerts = engineAlerts,
                    networkMode = currentMode,
                    hasRealConnectivity = currentConn,
                    onStreamUpdate = { streamedBuffer ->
                        if (gen == currentScopeGeneration) bedsideStreamingFlow.update { it + (patient.id to streamedBuffer) }
                    }
                )
                // The result is keyed by patient id and replaces any earlier result for that
                // patient. A result for a scope left since the start is discarded.
                if (gen == currentScopeGeneration) bedsideResultsFlow.update { it + (patient.id to result) }
            } finally {
                // Always clear streaming scratch and busy inside finally block
                bedsideStreamingFlow.update { it - patient.id }
                // The busy id is cleared only if it still names this patient, so a newer patient's
                // busy id is not wiped.
                if (bedsideBusyIdFlow.value == patient.id) {
                    bedsideBusyIdFlow.value = null
                }
            }
        }
    }

    fun generateRegionalSitrep() {
        // Only one sitrep runs at a time. A second call while busy returns without effect.
        if (regionalBusyFlow.value) return

        regionalBusyFlow.value = true
        regionalStreamingFlow.value = null
        // The synthesis is read from the current uiState snapshot, so changes made after this call
        // are not included.
        val snapshot = uiState.value.regionalSynthesis
        val currentMode = networkModeFlow.value
        val currentConn = deviceConnectivityFlow.value
        // Used by the stream callback and the result write, as in the bedside flow.
        val gen = currentScopeGeneration

        viewModelScope.launch {
            try {
                val result = aiOrchestrator.runRegionalSitrep(
                    synthesis = snapshot,
                    networkMode = currentMode,
                    hasRealConnectivity = currentConn,
                    onStreamUpdate = { buffer ->
                        if (gen == currentScopeGeneration) regionalStreamingFlow.value = buffer
                    }
                )
                // The result is replaced only on success and while the scope is unchanged. If the
                // call throws, the previous result stays.
                if (gen == currentScopeGeneration) regionalResultFlow.value = result
            } finally {
                // Runs on success, throw or cancellation alike, so the busy flag never stays set
                // after the job ends.
                regionalStreamingFlow.value = null
                regionalBusyFlow.value = false
            }
        }
    }

    /**
     * Each create call builds a new IncidentViewModel from the same dependencies, whatever
     * modelClass is requested.
     */
    class Factory(
        private val localRepository: LocalPatientRepository,
        private val syncCoordinator: SyncCoordinator,
        private val aiOrchestrator: AiOrchestrator,
        private val deviceConnectivityFlow: StateFlow<Boolean>
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because modelClass is never inspected.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return IncidentViewModel(localRepository, syncCoordinator, aiOrchestrator, deviceConnectivityFlow) as T
        }
    }
}
