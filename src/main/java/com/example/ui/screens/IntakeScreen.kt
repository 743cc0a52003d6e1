/*
 * Builds the patient intake form as one lazy-list item: team and demographic controls, numeric
 * vital fields, injury chips, free-text symptoms, allergies and medications, and a register
 * button. Every field reads its value from uiState.intakeForm and sends edits to an
 * IncidentViewModel update method, so the view model owns the form data and this screen only
 * redraws from the state it publishes. The top card recomputes a triage preview, a weight estimate
 * and the next tag from that form on every recomposition. Voice dictation keeps its own local
 * state (listening flag, notice text, recognizer instance) and, after a runtime microphone
 * permission check, appends recognized speech to the symptoms through the view model. Registration
 * is handed to the view model together with the bedside navigation callback.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.domain.engine.TriageEngine
import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.ui.components.ClinicalNoticeBanner
import com.example.ui.components.TacticalCard
import com.example.ui.components.TriageBadge
import com.example.ui.components.triageAccentColor
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Field triage intake screen. Lets the operator capture team, demographics, vitals,
 * injury mechanisms, symptoms, allergies and medications, with a live triage preview.
 */
fun LazyListScope.intakeScreenContent(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
    onNavigateToBedside: () -> Unit,
) {
    // The whole form is emitted as a single keyed lazy item, so it is composed and scrolled as one
    // block rather than split into lazily loaded rows. The stable key keeps this item's identity
    // when items around it change.
    item("intake_main") {
        IntakeFormBody(
            uiState = uiState,
            viewModel = viewModel,
            onNavigateToBedside = onNavigateToBedside,
        )
    }
}

/**
 * Renders the form from a snapshot of uiState and routes every edit to viewModel. The only state
 * kept here is for dictation. It is held with remember, so it survives recomposition but is
 * discarded when this item leaves composition.
 */
@Composable
private fun IntakeFormBody(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
    onNavigateToBedside: () -> Unit,
) {
    // These values are recomputed on every recomposition from the current form, so the preview
    // follows each keystroke without any extra state. previewEvaluation can return null, and that
    // null switches the preview header to the "enter valid vitals" prompt and hides the rationale
    // list.
    val form = uiState.intakeForm
    val preview = form.previewEvaluation()
    val previewWeight = form.previewWeightKg()
    // The tag depends on the selected team's display name and on the patients already registered,
    // so it changes when the team is switched or a patient is added.
    val nextTag = TriageEngine.nextAvailableTag(form.team.displayName, uiState.patients)

    val context = LocalContext.current
    // Keyed on context, so the availability check runs once per context instead of on every
    // recomposition. Every dictation path consults this flag before touching the recognizer.
    val speechAvailable = remember(context) { SpeechRecognizer.isRecognitionAvailable(context) }
    // Set true only when the recognizer reports it is ready. It is set false on end of speech, on
    // error, on results, when starting fails, and on a manual stop. It drives the button's
    // Stop/Dictate label and its red styling.
    val isListening = remember { mutableStateOf(false) }
    // Status message shown under the symptoms header; both null and blank hide it.
    val dictationNotice = remember { mutableStateOf<String?>(null) }
    // Holds the one current recognizer so that a new dictation, the stop button and disposal can
    // all reach the same instance.
    val speechRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Replaces any previous recognizer and starts listening; results are appended to the symptoms.
    fun startDictation() {
        // Returns before creating anything when recognition is unavailable, leaving only a notice
        // for the user.
        if (!speechAvailable) {
            dictationNotice.value =
                "Voice dictation is unavailable on this device. Enter symptoms manually."
            return
        }
        try {
            // Destroying the previous instance first keeps at most one recognizer alive, so
            // callbacks from an earlier session cannot flip the listening flag or append text
            // after a new session starts.
            speechRecognizer.value?.destroy()
            val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            // The listener changes only local UI state, except onResults, which forwards text to
            // the view model. Callbacks this screen does not need are no-ops.
            recognizer.setRecognitionListener(
                object : RecognitionListener {
                    // Listening is marked only once the service is ready, so the button still
                    // shows Dictate while the recognizer is starting up.
                    override fun onReadyForSpeech(params: Bundle?) {
                        isListening.value = true
                        dictationNotice.value = "Listening for clinical notes…"
                    }

                    override fun onBeginningOfSpeech() = Unit

                    override fun onRmsChanged(rmsdB: Float) = Unit

                    override fun onBufferReceived(buffer: ByteArray?) = Unit

                    // End of speech clears the flag before results arrive, so the button reverts
                    // while recognition is still finishing.
                    override fun onEndOfSpeech() {
                        isListening.value = false
                    }

                    // The notice shows the raw SpeechRecognizer error code. Symptoms already
                    // entered are left untouched, and the user can tap Dictate again to retry.
                    override fun onError(error: Int) {
                        isListening.value = false
                        dictationNotice.value =
                            "Voice dictation unavailable right now (code $error). Type symptoms directly."
                    }

                    override fun onResults(results: Bundle?) {
                        isListening.value = false
                        // Only the first candidate is read. A missing bundle, a missing list or an
                        // empty list all collapse to an empty string here.
                        val spoken = results
                            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull()
                            .orEmpty()
                        // A blank result appends nothing and leaves the previous notice in place,
                        // so a silent session ends with the "listening" message still showing.
                        if (spoken.isNotBlank()) {
                            viewModel.appendDictatedSymptoms(spoken)
                            dictationNotice.value = "Appended voice note."
                        }
                    }

                    override fun onPartialResults(partialResults: Bundle?) = Unit

                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                },
            )
            // Stored before startListening, so disposal and the stop button can reach the instance
            // even if startListening throws.
            speechRecognizer.value = recognizer
            // FREE_FORM selects the dictation language model, and a single result is requested
            // because onResults reads only the first one.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            // Returns immediately; results arrive later through the listener above.
            recognizer.startListening(intent)
        } catch (e: Exception) {
            // Any exception while creating, configuring or starting the recognizer ends up here.
            // The handler resets the flag and shows a typed-entry notice instead of letting the
            // exception reach the composable.
            isListening.value = false
            dictationNotice.value =
                "Could not start speech recognizer on this device. Type symptoms manually."
        }
    }

    // Keyed on Unit, so the effect is registered once. Its onDispose destroys whichever recognizer
    // is current when the form leaves composition, releasing the recognition service connection.
    DisposableEffect(Unit) {
        onDispose {
            speechRecognizer.value?.destroy()
        }
    }

    // The callback runs after the system permission dialog closes. A grant goes straight into
    // dictation, while a denial only sets a notice, so keyboard entry stays available in every
    // case.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startDictation()
        } else {
            dictationNotice.value =
                "Microphone permission denied. You can continue entering symptoms via keyboard."
        }
    }

    // Sections are stacked with 12 dp gaps. The first card's border takes the previewed triage
    // category's accent colour at 60% alpha and falls back to the plain border colour when the
    // preview is null.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Section 1 — Live triage preview
        TacticalCard(
            borderColor = preview?.let { triageAccentColor(it.triage) }?.copy(alpha = 0.6f)
                ?: AegisColors.Border,
        ) {
            Text(
                text = "01 · CAPTURE",
                style = MaterialTheme.typography.labelMedium,
                color = AegisColors.NeonMint,
            )
            Text(
                text = "Patient Intake",
                style = MaterialTheme.typography.headlineMedium,
                color = AegisColors.Foreground,
            )
            Text(
                text = "Rapid point-of-injury registration with live deterministic START/JumpSTART-style preview. Saves to on-device SQLite before any cloud sync.",
                style = MaterialTheme.typography.bodySmall,
                color = AegisColors.Muted,
            )
            // Live preview block
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AegisColors.Surface)
                    .border(1.dp, AegisColors.Border, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("intake_live_preview"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "LIVE TRIAGE PREVIEW",
                        style = MaterialTheme.typography.labelSmall,
                        color = AegisColors.CloudBlue,
                    )
                    // The badge appears only for a non-null evaluation.
                    if (preview != null) {
                        TriageBadge(triage = preview.triage)
                    } else {
                        Text(
                            "ENTER VALID VITALS",
                            style = MaterialTheme.typography.labelSmall,
                            color = AegisColors.AlertWarning,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tag, team and weight are shown even when the triage preview is null.
                    PreviewMetaItem("NEXT TAG", nextTag)
                    PreviewMetaItem("TEAM", form.team.displayName)
                    // For a fractional estimate, toInt truncates toward zero, so 72.9 is displayed
                    // as "72 kg".
                    PreviewMetaItem("EST. WEIGHT", "${previewWeight.toInt()} kg")
                }
                if (preview != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            "RATIONALE",
                            style = MaterialTheme.typography.labelSmall,
                            color = AegisColors.Muted,
                        )
                        // Each rationale string becomes one bullet, in the order the evaluation
                        // lists them.
                        preview.rationale.forEach { line ->
                            Text(
                                "• $line",
                                style = MaterialTheme.typography.bodySmall,
                                color = AegisColors.Foreground,
                            )
                        }
                    }
                }
            }
        }

        // Section 2 — Team & demographics
        TacticalCard {
            Text(
                text = "FIELD TEAM & DEMOGRAPHICS",
                style = MaterialTheme.typography.labelMedium,
                color = AegisColors.CloudBlue,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip is created per FieldTeam entry. Because form.team holds a single value,
                // exactly one chip is selected, and tapping another chip replaces the selection.
                FieldTeam.entries.forEach { team ->
                    val selected = form.team == team
                    // The test tag is built from the lowercased display name, so renaming a team
                    // also changes its tag.
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.updateIntakeTeam(team) },
                        label = { Text(team.displayName) },
                        leadingIcon = if (selected) {
                            {
                                Icon(
                                    imageVector = Icons.Filled.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        } else {
                            // Passing null removes the leading icon for unselected chips, so only
                            // the selected chip shows the check mark.
                            null
                        },
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("intake_team_${team.displayName.lowercase()}"),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AegisColors.Surface,
                            labelColor = AegisColors.Muted,
                            selectedContainerColor = AegisColors.NeonMintSoft,
                            selectedLabelColor = AegisColors.NeonMint,
                            selectedLeadingIconColor = AegisColors.NeonMint,
                        ),
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Age goes through the digit filter, so it reaches the view model as at most four
                // digits of whole years.
                NumericInputField(
                    label = "Age (yrs)",
                    value = form.ageText,
                    onValueChange = viewModel::updateIntakeAge,
                    testTag = "intake_age_input",
                    modifier = Modifier.weight(1f),
                )
                Row(
                    modifier = Modifier
                        .weight(1.3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(AegisColors.Surface)
                        .border(1.dp, AegisColors.Border, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            "Walking Wounded",
                            style = MaterialTheme.typography.labelLarge,
                            color = AegisColors.Foreground,
                        )
                        Text(
                            "Ambulatory",
                            style = MaterialTheme.typography.labelSmall,
                            color = AegisColors.Muted,
                        )
                    }
                    // The switch is controlled: it reads form.ambulatory, so a toggle becomes
                    // visible only after the view model publishes the new value.
                    Switch(
                        checked = form.ambulatory,
                        onCheckedChange = viewModel::updateIntakeAmbulatory,
                        modifier = Modifier.testTag("intake_ambulatory_switch"),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AegisColors.Background,
                            checkedTrackColor = AegisColors.NeonMint,
                        ),
                    )
                }
            }
        }

        // Section 3 — Vitals (numeric inputs only)
        TacticalCard {
            Text(
                text = "PHYSIOLOGICAL VITALS",
                style = MaterialTheme.typography.labelMedium,
                color = AegisColors.CloudBlue,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This screen does no range checking. Each vital reaches the view model exactly as
                // the digit-only text NumericInputField produces.
                NumericInputField(
                    label = "HR (bpm)",
                    value = form.hrText,
                    onValueChange = viewModel::updateIntakeHr,
                    testTag = "intake_hr_input",
                    modifier = Modifier.weight(1f),
                )
                NumericInputField(
                    label = "SpO₂ (%)",
                    value = form.spo2Text,
                    onValueChange = viewModel::updateIntakeSpo2,
                    testTag = "intake_spo2_input",
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                NumericInputField(
                    label = "SBP (mmHg)",
                    value = form.sbpText,
                    onValueChange = viewModel::updateIntakeSbp,
                    testTag = "intake_sbp_input",
                    modifier = Modifier.weight(1f),
                )
                NumericInputField(
                    label = "DBP (mmHg)",
                    value = form.dbpText,
                    onValueChange = viewModel::updateIntakeDbp,
                    testTag = "intake_dbp_input",
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                NumericInputField(
                    label = "RR (/min)",
                    value = form.rrText,
                    onValueChange = viewModel::updateIntakeRr,
                    testTag = "intake_rr_input",
                    modifier = Modifier.weight(1f),
                )
                // The 3-15 in the label is guidance only. A value such as 20 is accepted and
                // forwarded unchanged.
                NumericInputField(
                    label = "GCS (3-15)",
                    value = form.gcsText,
                    onValueChange = viewModel::updateIntakeGcs,
                    testTag = "intake_gcs_input",
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Section 4 — Injuries & symptoms
        TacticalCard {
            Text(
                text = "INJURY MECHANISMS",
                style = MaterialTheme.typography.labelMedium,
                color = AegisColors.CloudBlue,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Multi-select: each chip's state is its membership in form.injuries, and a tap
                // toggles that injury, so any number of injuries can be selected, including none.
                Injury.entries.forEach { injury ->
                    val selected = form.injuries.contains(injury)
                    // Test tags use injury.code rather than the label, so they do not change when
                    // the label text changes.
                    FilterChip(
                        selected = selected,
                        onClick = { viewModel.toggleIntakeInjury(injury) },
                        label = { Text(injury.label) },
                        leadingIcon = if (selected) {
                            {
                                Icon(
                                    imageVector = Icons.Filled.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        } else {
                            null
                        },
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("intake_injury_${injury.code}"),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AegisColors.Surface,
                            labelColor = AegisColors.Muted,
                            selectedContainerColor = AegisColors.TriageImmediateBg,
                            selectedLabelColor = AegisColors.TriageImmediate,
                            selectedLeadingIconColor = AegisColors.TriageImmediate,
                        ),
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "SYMPTOMS & FIELD NOTES",
                    style = MaterialTheme.typography.labelMedium,
                    color = AegisColors.CloudBlue,
                )
                // The tap action depends on state. While listening, it stops the recognizer. When
                // recognition is unavailable, it only sets a notice. Otherwise it checks
                // RECORD_AUDIO at runtime and either starts dictation or asks for the permission
                // first.
                OutlinedButton(
                    onClick = {
                        if (isListening.value) {
                            // The flag is cleared at once, without waiting for a callback.
                            // stopListening ends capture but still lets recognition finish, so
                            // onResults may still append text after the button already shows
                            // Dictate again.
                            speechRecognizer.value?.stopListening()
                            isListening.value = false
                        } else if (!speechAvailable) {
                            dictationNotice.value =
                                "Voice dictation is not supported on this device. Type symptoms below."
                        } else {
                            // The permission is checked on every tap, because it can be revoked in
                            // system settings while this screen stays open.
                            val hasMicPermission =
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO,
                                ) == PackageManager.PERMISSION_GRANTED
                            if (hasMicPermission) {
                                startDictation()
                            } else {
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .testTag("intake_dictate_button"),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(
                        1.dp,
                        if (isListening.value) AegisColors.TriageImmediate else AegisColors.BorderStrong,
                    ),
                ) {
                    // The icon switches to MicOff when recognition is unavailable. The button
                    // stays enabled so that a tap can show a notice explaining why.
                    Icon(
                        imageVector = if (speechAvailable) Icons.Filled.Mic else Icons.Filled.MicOff,
                        contentDescription = "Voice dictation",
                        modifier = Modifier.size(16.dp),
                        tint = if (isListening.value) AegisColors.TriageImmediate else AegisColors.NeonMint,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The label and accent colour follow isListening, switching to Stop while a
                    // session is active.
                    Text(
                        if (isListening.value) "Stop" else "Dictate",
                        style = MaterialTheme.typography.labelMedium,
                        color = AegisColors.Foreground,
                    )
                }
            }
            // The notice is hidden when it is null or blank.
            dictationNotice.value?.takeIf { it.isNotBlank() }?.let { note ->
                Text(
                    note,
                    style = MaterialTheme.typography.bodySmall,
                    color = AegisColors.Muted,
                )
            }
            // A plain controlled field. Dictated text reaches it only through
            // appendDictatedSymptoms, so typing and dictation both write to the same form.symptoms
            // value.
            TacticalTextField(
                label = "Presenting symptoms & scene observations",
                value = form.symptoms,
                onValueChange = viewModel::updateIntakeSymptoms,
                minLines = 3,
                testTag = "intake_symptoms_input",
            )
            // Allergies and medications are kept as single comma-separated strings; this screen
            // does no splitting.
            TacticalTextField(
                label = "Allergies (comma-separated, e.g., penicillin, latex)",
                value = form.allergiesText,
                onValueChange = viewModel::updateIntakeAllergies,
                minLines = 1,
                testTag = "intake_allergies_input",
            )
            TacticalTextField(
                label = "Current medications (comma-separated, e.g., warfarin)",
                value = form.medsText,
                onValueChange = viewModel::updateIntakeMeds,
                minLines = 1,
                testTag = "intake_meds_input",
            )
        }

        // Validation / storage errors
        if (form.errors.isNotEmpty() || !form.saveError.isNullOrBlank()) {
            // Shown when there are validation errors or when the save error has text. The save
            // error is listed first, followed by each validation error as a bullet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AegisColors.AlertCriticalBg)
                    .border(1.dp, AegisColors.AlertCritical, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("intake_error_box"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                form.saveError?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = AegisColors.Foreground,
                    )
                }
                form.errors.forEach { err ->
                    Text(
                        "• $err",
                        style = MaterialTheme.typography.bodySmall,
                        color = AegisColors.Foreground,
                    )
                }
            }
        }

        // Submission CTA
        Button(
            onClick = {
                viewModel.registerIntakePatient(onNavigateToBedside)
            },
            modifier = Modifier
                .fillMaxWidth()
                .minimumInteractiveComponentSize()
                .testTag("intake_register_button"),
            enabled = !form.saving,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AegisColors.NeonMint,
                contentColor = AegisColors.Background,
            ),
        ) {
            // While form.saving is true, the button is disabled and shows a spinner, so a second
            // tap cannot start another registration. The click hands onNavigateToBedside to the
            // view model instead of calling it, so navigation happens only if and when
            // registerIntakePatient invokes it.
            if (form.saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = AegisColors.Background,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text("Saving locally…")
            } else {
                Icon(
                    imageVector = Icons.Filled.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Triage & register patient",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        ClinicalNoticeBanner()
        // An empty Box takes its height from its bottom padding alone, adding 12 dp after the
        // banner on top of the column's own spacing.
        Box(modifier = Modifier.padding(bottom = 12.dp))
    }
}

/**
 * Stacks a muted label over a monospaced value; used for the three facts in the preview row.
 */
@Composable
private fun PreviewMetaItem(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = AegisColors.Muted,
        )
        Text(
            value,
            style = MaterialTheme.typography.titleSmall.copy(fontFamily = JetBrainsMonoFontFamily),
            color = AegisColors.Foreground,
        )
    }
}

/**
 * Removes every non-digit and keeps only the first four characters before forwarding. For example,
 * "98.6" becomes "986" and "12345" becomes "1234", so a decimal point or minus sign can never
 * reach the view model. The number keyboard is only a hint, so the filter also covers pasted text.
 * The field is controlled: it shows whatever value the caller passes back.
 */
@Composable
private fun NumericInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { raw -> onValueChange(raw.filter { it.isDigit() }.take(4)) },
        label = {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = AegisColors.Surface,
            unfocusedContainerColor = AegisColors.Surface,
            cursorColor = AegisColors.NeonMint,
            focusedBorderColor = AegisColors.NeonMint,
            unfocusedBorderColor = AegisColors.BorderStrong,
            focusedLabelColor = AegisColors.NeonMint,
            unfocusedLabelColor = AegisColors.Muted,
        ),
        textStyle = MaterialTheme.typography.titleSmall.copy(
            fontFamily = JetBrainsMonoFontFamily,
            color = AegisColors.Foreground,
        ),
        modifier = modifier.testTag(testTag),
    )
}

/**
 * Full-width controlled text field with no input filtering. maxLines is 5 when more than one
 * minimum line is requested and 2 otherwise, so the symptoms field (minLines 3) spans 3 to 5 lines
 * and the allergy and medication fields span 1 to 2.
 */
@Composable
private fun TacticalTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    minLines: Int,
    testTag: String,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = {
            Text(label, style = MaterialTheme.typography.labelSmall)
        },
        maxLines = if (minLines > 1) 5 else 2,
        minLines = minLines,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = AegisColors.Surface,
            unfocusedContainerColor = AegisColors.Surface,
            cursorColor = AegisColors.NeonMint,
            focusedBorderColor = AegisColors.NeonMint,
            unfocusedBorderColor = AegisColors.BorderStrong,
            focusedLabelColor = AegisColors.NeonMint,
            unfocusedLabelColor = AegisColors.Muted,
        ),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = AegisColors.Foreground),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
    )
}
