/*
 * Renders regional command from the single value uiState.regionalSynthesis: hospital allocations,
 * the evacuation queue, per-team casualty counts, and an inference card that generates an incident
 * SITREP and shows its streaming text. The synthesis is read once at the top and every card draws
 * from that same value, so the counts in different cards agree within one composition. SITREP
 * state (result, busy flag, streamed text and model name) comes from uiState, and the run action
 * is built once per view model and handed to InferenceTelemetryCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.engine.HospitalAllocation
import com.example.domain.engine.TransportQueueEntry
import com.example.ui.components.InferenceTelemetryCard
import com.example.ui.components.TacticalCard
import com.example.ui.components.TriageBadge
import com.example.ui.navigation.AegisDestination
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Adds regional command as one keyed item: hospital allocations, evacuation queue, team counts
 * and the SITREP card.
 */
fun LazyListScope.regionalScreenContent(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    // A fixed key, distinct from the other screens' keys, identifies this item in the shared lazy
    // list.
    item(key = "regional_main") {
        RegionalBody(uiState, viewModel)
    }
}

@Composable
private fun RegionalBody(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    // regionalSynthesis is recomputed on every read, so it is read once per composition here.
    val synthesis = uiState.regionalSynthesis
    // remember keyed on the view model builds the SITREP action once per view model instance, so
    // recompositions pass InferenceTelemetryCard the same callback.
    val onSitrep = remember(viewModel) { regionalSitrepAction(viewModel) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("regional_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(AegisDestination.REGIONAL)

        TacticalCard {
            Text(
                text = "HOSPITAL ALLOCATION",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            // Draws one AllocationRow per allocation, in the order the synthesis lists them.
            synthesis.allocations.forEach { allocation -> AllocationRow(allocation) }
        }

        TacticalCard {
            Text(
                text = "PRIORITY EVACUATION QUEUE (${synthesis.transportQueue.size})",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            if (synthesis.transportQueue.isEmpty()) {
                Text(
                    text = "No Immediate or Delayed casualties queued.",
                    color = AegisColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            synthesis.transportQueue.forEach { entry -> QueueRow(entry) }
        }

        TacticalCard {
            Text(
                text = "FIELD TEAMS \u00B7 ${synthesis.totalCasualties} CASUALTIES",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = synthesis.teamCounts.entries.joinToString("  \u00B7  ") { "${it.key} ${it.value}" },
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("regional_team_counts"),
            )
        }

        // SITREP progress lives entirely in uiState. The card reads isBusy and streamingText from
        // it and calls onSitrep to start a run.
        InferenceTelemetryCard(
            title = "Incident SITREP",
            networkMode = uiState.networkMode,
            onDeviceStatus = uiState.onDeviceAiStatus,
            result = uiState.regionalSitrepResult,
            isBusy = uiState.regionalSitrepBusy,
            actionLabel = "Generate SITREP",
            actionTestTag = "regional_sitrep_button",
            onRunAction = onSitrep,
            cloudModelName = uiState.activeCloudModelName,
            streamingText = uiState.regionalSitrepStreamingText,
        )
    }
}

@Composable
private fun AllocationRow(allocation: HospitalAllocation) {
    val hospital = allocation.hospital
    // listOfNotNull drops the absent features. For example, a level 1 hospital with a burn unit
    // but no pediatric specialist reads "Level 1 · Burn unit". The level entry is never null, so
    // the line is never empty.
    val specialties = listOfNotNull(
        "Level ${hospital.traumaLevel}",
        if (hospital.burnUnit) "Burn unit" else null,
        if (hospital.pediatricSpecialist) "Pediatric" else null,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AegisColors.Surface)
            .border(1.dp, AegisColors.Border, RoundedCornerShape(10.dp))
            .testTag("regional_hospital_${hospital.id}")
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = hospital.name,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // Beds turn to the warning color once assignments reach free beds. For example, 4/4
            // and 5/4 warn, while 3/4 stays mint.
            Text(
                text = "${allocation.assignedCount}/${hospital.bedsFree} beds",
                color = if (allocation.assignedCount >= hospital.bedsFree) AegisColors.AlertWarning else AegisColors.NeonMint,
                style = MaterialTheme.typography.labelLarge.copy(fontFamily = JetBrainsMonoFontFamily),
            )
        }
        Text(
            text = specialties.joinToString(" \u00B7 "),
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
        // The assigned tags line is omitted when the hospital has no assignments.
        if (allocation.assignedTags.isNotEmpty()) {
            Text(
                text = allocation.assignedTags.joinToString(", "),
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun QueueRow(entry: TransportQueueEntry) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AegisColors.Surface)
            .border(1.dp, AegisColors.Border, RoundedCornerShape(10.dp))
            .testTag("regional_queue_${entry.tag}")
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = entry.tag,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily,
                ),
            )
            TriageBadge(triage = entry.triage, compact = true)
            // Shows the queue score as a number next to the triage badge.
            Text(
                text = "Score ${entry.score}",
                color = AegisColors.Muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // A null ETA means no bed was left anywhere and the casualty is held.
        Text(
            text = "${entry.destinationName} \u00B7 ${entry.modality.label} \u00B7 " +
                (entry.etaMinutes?.let { "ETA $it min" } ?: "HOLDING"),
            color = if (entry.etaMinutes == null) AegisColors.AlertWarning else AegisColors.Foreground,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
