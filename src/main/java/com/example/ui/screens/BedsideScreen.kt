/*
 * Builds the bedside assessment screen for the selected patient as a single lazy-list item.
 * bedsideScreenContent adds one keyed item that renders BedsideBody, which reads everything it
 * shows from IncidentUiState and stacks cards for the overview, vitals, rationale, clinical
 * profile, transport choice, contraindication alerts and the AI assessment. The screen keeps no
 * state of its own apart from the remembered alert list. User actions (selecting a patient,
 * picking a transport, running the AI assessment) go straight to IncidentViewModel methods, and
 * the screen shows their effect only through the uiState it is given next. The private helpers
 * MetaChip, VitalTile, TagListRow and AlertRow take plain values and hold the styling of the small
 * repeated pieces.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.engine.AlertSeverity
import com.example.domain.engine.ClinicalAlert
import com.example.domain.engine.ContraindicationEngine
import com.example.domain.model.Transport
import com.example.ui.components.ClinicalNoticeBanner
import com.example.ui.components.InferenceTelemetryCard
import com.example.ui.components.PatientSelectorStrip
import com.example.ui.components.TacticalCard
import com.example.ui.components.TriageBadge
import com.example.ui.components.triageAccentColor
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * An extension on LazyListScope, so the caller's LazyColumn can place this screen among its other
 * items. The whole body goes into one item, so Compose composes and measures it as one block and
 * does not load its cards lazily one by one.
 */
fun LazyListScope.bedsideScreenContent(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    // The fixed key keeps this item's identity stable across recompositions. Keys must be unique
    // within one lazy list, so no sibling item in the same LazyColumn may also use "bedside_main".
    item(key = "bedside_main") {
        BedsideBody(uiState, viewModel)
    }
}

/**
 * Every per-patient value is looked up by patient.id in maps on uiState. Switching patients in the
 * selector therefore swaps the AI result, the busy flag and the streaming text together. FlowRow
 * needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BedsideBody(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    val patient = uiState.selectedPatient
    // remember is keyed on the patient value, so ContraindicationEngine.evaluate runs again only
    // when the patient changes. Recompositions caused by unrelated state, such as streaming AI
    // text, reuse the cached alert list.
    val alerts = remember(patient) { ContraindicationEngine.evaluate(patient) }
    // Null until this patient has a stored AI result. The null is passed to InferenceTelemetryCard
    // unchanged.
    val aiResult = uiState.bedsideAiResults[patient.id]
    // Only the patient whose id matches the busy id counts as busy. If an assessment is running
    // for patient A and the user selects B, B's card shows as idle.
    val isBusy = uiState.bedsideAiBusyPatientId == patient.id
    // Worked out once and used for the overview card border at 65% alpha.
    val triageColor = triageAccentColor(patient.triage)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "02 \u00B7 ASSESS",
            color = AegisColors.NeonMint,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = "Bedside AI Triage",
            color = AegisColors.Foreground,
            style = MaterialTheme.typography.headlineMedium,
        )
        // The method reference lets the strip call viewModel.selectPatient directly. The new
        // selection reaches this screen only through uiState.selectedPatient.
        PatientSelectorStrip(
            patients = uiState.patients,
            selectedPatientId = patient.id,
            onSelect = viewModel::selectPatient,
        )

        // Patient overview card with triage accent.
        TacticalCard(
            borderColor = triageColor.copy(alpha = 0.65f),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = patient.tag,
                    color = AegisColors.Foreground,
                    style = MaterialTheme.typography.displaySmall.copy(
                        fontFamily = JetBrainsMonoFontFamily,
                    ),
                    modifier = Modifier.testTag("bedside_patient_tag"),
                )
                TriageBadge(
                    triage = patient.triage,
                    modifier = Modifier.testTag("bedside_triage_badge"),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MetaChip(label = "AGE", value = "${patient.age} yrs")
                // toInt truncates rather than rounds, so a weight of 72.9 kg shows as "72 kg".
                MetaChip(label = "WEIGHT", value = "${patient.weightKg.toInt()} kg")
                MetaChip(label = "TEAM", value = patient.team)
                // STATUS depends only on vitals.isStable(), not on the tile thresholds below. A
                // tile can therefore be highlighted regardless of what this chip says.
                MetaChip(label = "STATUS", value = if (patient.vitals.isStable()) "STABLE" else "UNSTABLE")
            }
            // ifBlank also catches whitespace-only notes, so "   " shows the placeholder instead
            // of an empty line.
            val symptomsText = patient.symptoms.ifBlank { "No presenting notes recorded." }
            Text(
                text = symptomsText,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Vitals tiles.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each tile takes weight(1f), so the three tiles in a row share its width equally
                // whatever the length of their values.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // HR is flagged above 120 or at exactly 0. 120 stays normal, 121 is flagged.
                    VitalTile(
                        label = "HR",
                        value = "${patient.vitals.hr}",
                        unit = "bpm",
                        abnormal = patient.vitals.hr > 120 || patient.vitals.hr == 0,
                        modifier = Modifier.weight(1f),
                    )
                    // SBP is normal from 90 to 180 inclusive. 89 and 181 are flagged, 90 and 180
                    // are not.
                    VitalTile(
                        label = "SBP",
                        value = "${patient.vitals.sbp}",
                        unit = "mmHg",
                        abnormal = patient.vitals.sbp < 90 || patient.vitals.sbp > 180,
                        modifier = Modifier.weight(1f),
                    )
                    // The DBP tile is always drawn in the normal style, whatever the value.
                    VitalTile(
                        label = "DBP",
                        value = "${patient.vitals.dbp}",
                        unit = "mmHg",
                        abnormal = false,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The percent sign is part of the value string, so the unit line reads "sat".
                    // Values below 94 are flagged: 94 is normal, 93 is flagged.
                    VitalTile(
                        label = "SpO\u2082",
                        value = "${patient.vitals.spo2}%",
                        unit = "sat",
                        abnormal = patient.vitals.spo2 < 94,
                        modifier = Modifier.weight(1f),
                    )
                    // RR is flagged at 0 or above 30. 30 itself stays normal.
                    VitalTile(
                        label = "RR",
                        value = "${patient.vitals.rr}",
                        unit = "/min",
                        abnormal = patient.vitals.rr == 0 || patient.vitals.rr > 30,
                        modifier = Modifier.weight(1f),
                    )
                    // GCS is flagged below 14, so 14 and 15 are normal and 13 or lower is
                    // highlighted.
                    VitalTile(
                        label = "GCS",
                        value = "${patient.vitals.gcs}",
                        unit = "/15",
                        abnormal = patient.vitals.gcs < 14,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Deterministic rationale block.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(AegisColors.Surface)
                    .border(1.dp, AegisColors.Border, RoundedCornerShape(10.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The heading is fixed text. The bullet lines below come from patient.rationale as
                // given, and none of the thresholds above feed into them.
                Text(
                    text = "DETERMINISTIC START / JUMPSTART RATIONALE",
                    color = AegisColors.CloudBlue,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each rationale string becomes one bullet. An empty list leaves only the heading
                // inside the bordered block.
                patient.rationale.forEach { line ->
                    Text(
                        text = "\u2022 $line",
                        color = AegisColors.Foreground,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Clinical profile tag rows (injuries / allergies / meds).
        TacticalCard {
            Text(
                text = "CLINICAL PROFILE",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            // Injuries are objects, so they are mapped to their label strings because TagListRow
            // only takes strings.
            TagListRow(
                label = "Injuries",
                values = patient.injuries.map { injury -> injury.label },
                emptyText = "None logged",
                accent = AegisColors.TriageImmediate,
            )
            // An empty allergy list shows "NKDA / none reported", so "no allergies" and "none
            // recorded" look the same here.
            TagListRow(
                label = "Allergies",
                values = patient.allergies,
                emptyText = "NKDA / none reported",
                accent = AegisColors.AlertWarning,
            )
            TagListRow(
                label = "Medications",
                values = patient.meds,
                emptyText = "None reported",
                accent = AegisColors.CloudBlue,
            )
        }

        // Transport disposition editor.
        TacticalCard {
            // The icon and heading share one row, spaced 8dp apart and centred vertically.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.LocalHospital,
                    contentDescription = "Transport disposition",
                    tint = AegisColors.NeonMint,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = "TRANSPORT DISPOSITION",
                    color = AegisColors.NeonMint,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                text = "Changes save immediately to on-device SQLite and queue for Cloud Sync when signed in & online.",
                color = AegisColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip is drawn per Transport constant, in declaration order. Selection is
                // equality with patient.transport, and the constants are distinct, so at most one
                // chip is marked selected.
                Transport.entries.forEach { transport ->
                    val selected = patient.transport == transport
                    // Modifier order matters here. minimumInteractiveComponentSize comes first, so
                    // the touch target is enlarged even when the text and padding are smaller.
                    // clickable sits before padding, so the whole padded chip responds to taps.
                    // semantics exposes the selected state to accessibility services and tests.
                    // The test tag uses the lowercased constant name.
                    Box(
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) AegisColors.NeonMintSoft else AegisColors.Surface,
                            )
                            .border(
                                if (selected) 1.5.dp else 1.dp,
                                if (selected) AegisColors.NeonMint else AegisColors.BorderStrong,
                                RoundedCornerShape(10.dp),
                            )
                            .clickable { viewModel.updatePatientTransport(patient.id, transport) }
                            .semantics { this.selected = selected }
                            .testTag("transport_${transport.name.lowercase()}")
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only the text colour changes with selection. The chip's size stays the
                        // same, so the row does not reflow when the choice changes, apart from the
                        // thicker 1.5dp border.
                        Text(
                            text = transport.label,
                            color = if (selected) AegisColors.NeonMint else AegisColors.Foreground,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }

        // Allergy & contraindication alerts.
        val hasCritical = alerts.any { it.severity == AlertSeverity.CRITICAL }
        // The border turns to the critical colour when any alert is CRITICAL. Lists holding only
        // other severities keep the default border.
        TacticalCard(
            borderColor = if (hasCritical) AegisColors.AlertCritical.copy(alpha = 0.65f) else AegisColors.Border,
        ) {
            // The count in the heading is the size of the whole list. The heading is mint only
            // when there are zero alerts.
            Text(
                text = "ALLERGY & CONTRAINDICATION ALERTS (${alerts.size})",
                color = if (alerts.isEmpty()) AegisColors.NeonMint else AegisColors.AlertWarning,
                style = MaterialTheme.typography.labelMedium,
            )
            // An empty list shows an explanatory sentence instead of rows, so the card never
            // appears blank.
            if (alerts.isEmpty()) {
                Text(
                    text = "No deterministic allergy or medication contraindications triggered for current vitals and history.",
                    color = AegisColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Alerts are shown in the order evaluate returns them, with no sorting by severity
                // here.
                alerts.forEach { alert ->
                    AlertRow(alert = alert)
                }
            }
        }

        // AI bedside assessment.
        InferenceTelemetryCard(
            title = "AI Bedside Assessment",
            networkMode = uiState.networkMode,
            onDeviceStatus = uiState.onDeviceAiStatus,
            result = aiResult,
            isBusy = isBusy,
            actionLabel = "Run AI bedside assessment",
            actionTestTag = "run_bedside_ai_button",
            onRunAction = { viewModel.runBedsideAssessment(patient.id) },
            cloudModelName = uiState.activeCloudModelName,
            streamingText = uiState.bedsideAiStreamingText[patient.id],
        )

        // The notice banner always follows the AI card, whether or not an assessment has run.
        ClinicalNoticeBanner()

        // This empty Box acts as a spacer. Together with the Column's 12dp spacedBy gap it leaves
        // 24dp below the banner.
        Box(modifier = Modifier.padding(bottom = 12.dp))
    }
}

/**
 * Shows a muted label above a bold value. It has no fixed width, so in the parent Row the chips
 * sit 16dp apart by their content width, and a long team name pushes later chips to the right.
 */
@Composable
private fun MetaChip(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = AegisColors.Foreground,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * The abnormal flag changes three things together: border colour, background and value colour. The
 * label and unit stay muted either way. The caller's modifier is applied first, so the weight
 * given by the row wraps the clip, background and padding set here.
 */
@Composable
private fun VitalTile(
    label: String,
    value: String,
    unit: String,
    abnormal: Boolean,
    modifier: Modifier = Modifier,
) {
    // The abnormal border uses the immediate-triage colour at 70% alpha. Normal tiles use the
    // plain border colour.
    val borderColor = if (abnormal) AegisColors.TriageImmediate.copy(alpha = 0.7f) else AegisColors.Border
    val bg = if (abnormal) AegisColors.TriageImmediateBg else AegisColors.Surface
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = if (abnormal) AegisColors.TriageImmediate else AegisColors.Foreground,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMonoFontFamily,
            ),
        )
        Text(
            text = unit,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Renders a labelled group of tag chips. The label is uppercased, so "Injuries" shows as
 * "INJURIES". With an empty list, emptyText is shown in place of the chips. Each chip is tinted
 * from the accent colour: 16% alpha fill and 45% alpha border.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagListRow(
    label: String,
    values: List<String>,
    emptyText: String,
    accent: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label.uppercase(),
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
        if (values.isEmpty()) {
            Text(
                text = emptyText,
                color = AegisColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // FlowRow wraps chips onto new lines when they overflow the width, with 6dp gaps both
            // ways.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                values.forEach { value ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(accent.copy(alpha = 0.16f))
                            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    ) {
                        Text(
                            text = value,
                            color = AegisColors.Foreground,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Styles a single alert row by severity, with only two cases: CRITICAL gets the Error icon and
 * critical colours, and every other severity falls through to the Warning icon and warning
 * colours.
 */
@Composable
private fun AlertRow(alert: ClinicalAlert) {
    val isCritical = alert.severity == AlertSeverity.CRITICAL
    val base = if (isCritical) AegisColors.AlertCritical else AegisColors.AlertWarning
    val bg = if (isCritical) AegisColors.AlertCriticalBg else AegisColors.AlertWarningBg
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, base.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon's content description is the severity's enum name, so screen readers announce
        // it, for example "CRITICAL".
        Icon(
            imageVector = if (isCritical) Icons.Filled.Error else Icons.Filled.Warning,
            contentDescription = alert.severity.name,
            tint = base,
            modifier = Modifier.size(18.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The heading joins the severity name and the title with a middle dot, for example
            // "CRITICAL · " followed by the title, drawn in the same base colour as the icon.
            Text(
                text = "${alert.severity.name} \u00B7 ${alert.title}",
                color = base,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = alert.message,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
