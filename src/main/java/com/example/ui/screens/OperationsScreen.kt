/*
 * Renders the operations overview: a telemetry card of counts and sync status read straight from
 * IncidentUiState, followed by one launch card per field module that reports the chosen
 * destination through onNavigate. It also holds ScreenHeading, which the other screens in this
 * package call to draw their title block from an AegisDestination, and TelemetryLine, a label and
 * value row whose value carries the test tag. Nothing here keeps state; every value is read from
 * uiState on each recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.model.Triage
import com.example.ui.components.TacticalCard
import com.example.ui.components.triageAccentColor
import com.example.ui.navigation.AegisDestination
import com.example.ui.state.IncidentUiState
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Adds the command overview as one keyed item: registry telemetry and the field-module launchpad.
 */
fun LazyListScope.operationsScreenContent(
    uiState: IncidentUiState,
    onNavigate: (AegisDestination) -> Unit,
) {
    // A fixed key, distinct from the other screens' keys, identifies this item in the shared lazy
    // list.
    item(key = "operations_main") {
        OperationsBody(uiState, onNavigate)
    }
}

/**
 * Screen heading shared by the screens in this package: the destination's "NN · LABEL" line, its
 * title and its purpose.
 */
@Composable
internal fun ScreenHeading(destination: AegisDestination) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = destination.navLabel.uppercase(),
            color = AegisColors.NeonMint,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = destination.title,
            color = AegisColors.Foreground,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = destination.purpose,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun OperationsBody(
    uiState: IncidentUiState,
    onNavigate: (AegisDestination) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("operations_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(AegisDestination.OPERATIONS)

        // Registry telemetry.
        TacticalCard {
            Text(
                text = "LIVE REGISTRY TELEMETRY",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            // The total is the size of the patient list in the UI state. The sync tests read it
            // through this tag, for example 12 for an empty account and 13 after one registration.
            TelemetryLine("Casualties registered", "${uiState.patients.size}", "ops_patient_count")
            // Draws a line for every Triage value, even one with no casualties. A triage missing
            // from triageCounts shows 0 rather than "null".
            Triage.entries.forEach { triage ->
                TelemetryLine(
                    label = triage.label,
                    value = "${uiState.triageCounts[triage] ?: 0}",
                    testTag = "ops_triage_${triage.name}",
                    valueColor = triageAccentColor(triage),
                )
            }
            // Stored and pending counts are separate figures. For example, a record can show as 1
            // stored and 1 pending until an upload brings the pending count to 0.
            TelemetryLine("Records stored on device", "${uiState.localStoredCount}", "ops_local_count")
            TelemetryLine("Updates pending sync", "${uiState.pendingCount}", "ops_pending_count")
            Text(
                text = uiState.cloudStatusSummary,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("ops_cloud_status"),
            )
            // The detail line appears only for a non-null, non-blank message, so an empty string
            // adds no gap.
            if (!uiState.syncDetailMessage.isNullOrBlank()) {
                Text(
                    text = uiState.syncDetailMessage,
                    color = AegisColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("ops_sync_detail"),
                )
            }
            Text(
                text = "On-device AI: ${uiState.onDeviceAiStatus.label}",
                color = AegisColors.Muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("ops_on_device_status"),
            )
        }

        // Field-module launchpad, one card per module in fieldModules order.
        Text(
            text = "FIELD MODULES",
            color = AegisColors.CloudBlue,
            style = MaterialTheme.typography.labelMedium,
        )
        // Each card's tag embeds the module route, and a tap passes the module itself to
        // onNavigate.
        AegisDestination.fieldModules.forEach { module ->
            TacticalCard(
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .clickable { onNavigate(module) }
                    .testTag("ops_launch_${module.route}"),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The content description repeats the title, so screen readers name the module
                    // at the icon as well.
                    Icon(
                        imageVector = module.icon,
                        contentDescription = module.title,
                        tint = AegisColors.NeonMint,
                        modifier = Modifier.size(22.dp),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "${module.code} \u00B7 ${module.title}",
                            color = AegisColors.Foreground,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = module.purpose,
                            color = AegisColors.Muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Places the label on the left and the value on the right. The test tag goes only on the value
 * Text, so an assertion on the tag matches the number itself, such as "13". Triage lines pass
 * their accent as valueColor; other lines keep the default foreground.
 */
@Composable
private fun TelemetryLine(
    label: String,
    value: String,
    testTag: String,
    valueColor: Color = AegisColors.Foreground,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            color = valueColor,
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMonoFontFamily,
            ),
            modifier = Modifier.testTag(testTag),
        )
    }
}
