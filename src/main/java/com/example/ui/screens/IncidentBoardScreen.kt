/*
 * Renders the casualty board. The patient list from the UI state is narrowed by three independent
 * filters, each shown as a row of tappable chips, and every remaining casualty becomes a card that
 * opens its bedside view. Filter state lives in the view model: the chips only call its setters,
 * and this composable recomputes the visible list from uiState.boardFilter on every recomposition,
 * so no filtered copy is stored. The triage and transport rows switch back to null on a second
 * tap, while the vitals row always holds one of its values. Test tags on each control and card let
 * UI tests find them.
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.ui.components.TacticalCard
import com.example.ui.components.TriageBadge
import com.example.ui.components.triageAccentColor
import com.example.ui.navigation.AegisDestination
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.state.VitalsFilter
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Adds the filterable casualty board as one keyed item.
 */
fun LazyListScope.incidentBoardScreenContent(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
    onOpenIntake: () -> Unit,
    onOpenBedsideForPatient: (String) -> Unit,
) {
    // A fixed key, distinct from the other screens' item keys, lets the lazy list tell this item
    // apart from theirs.
    item(key = "incident_board_main") {
        IncidentBoardBody(uiState, viewModel, onOpenIntake, onOpenBedsideForPatient)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IncidentBoardBody(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
    onOpenIntake: () -> Unit,
    onOpenBedsideForPatient: (String) -> Unit,
) {
    // A patient stays visible only when all three conditions hold. For example, with a triage set,
    // transport null and vitals UNSTABLE, only patients of that triage whose vitals are not stable
    // remain, whatever their transport.
    val filter = uiState.boardFilter
    // A null triage or transport filter lets every value through.
    val visible = uiState.patients.filter { patient ->
        (filter.triageFilter == null || patient.triage == filter.triageFilter) &&
            (filter.transportFilter == null || patient.transport == filter.transportFilter) &&
            when (filter.vitalsFilter) {
                // ALL ignores vitals. STABLE and UNSTABLE split patients by the same isStable
                // check, so together they cover every patient exactly once.
                VitalsFilter.ALL -> true
                VitalsFilter.STABLE -> patient.vitals.isStable()
                VitalsFilter.UNSTABLE -> !patient.vitals.isStable()
            }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("incident_board_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(AegisDestination.INCIDENT_BOARD)

        TacticalCard {
            Text(
                text = "FILTERS",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            // Tapping the chosen triage or transport chip again clears that filter.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Draws one chip per Triage value in declaration order. Selection compares against
                // the current filter, so at most one triage chip is ever highlighted.
                Triage.entries.forEach { triage ->
                    val selected = filter.triageFilter == triage
                    FilterChipBox(triage.shortLabel, selected, "board_filter_triage_${triage.name}") {
                        viewModel.setBoardTriageFilter(if (selected) null else triage)
                    }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Transport.entries.forEach { transport ->
                    val selected = filter.transportFilter == transport
                    FilterChipBox(transport.label, selected, "board_filter_transport_${transport.name}") {
                        viewModel.setBoardTransportFilter(if (selected) null else transport)
                    }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Vitals chips do not toggle, because ALL is the off state. Tapping an already
                // selected vitals chip sets the same value again instead of clearing it.
                VitalsFilter.entries.forEach { vitalsFilter ->
                    FilterChipBox(vitalsFilter.label, filter.vitalsFilter == vitalsFilter, "board_filter_vitals_${vitalsFilter.name}") {
                        viewModel.setBoardVitalsFilter(vitalsFilter)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compares the filtered size with the full list. For example, "Showing 4 of 13
                // casualties" when nine are filtered out.
                Text(
                    text = "Showing ${visible.size} of ${uiState.patients.size} casualties",
                    color = AegisColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("board_result_count"),
                )
                // Clearing the filters is left to resetBoardFilters in the view model, since this
                // screen keeps no filter state of its own.
                OutlinedButton(
                    onClick = viewModel::resetBoardFilters,
                    modifier = Modifier.minimumInteractiveComponentSize().testTag("board_filter_reset"),
                ) {
                    Text("Reset")
                }
            }
        }

        Button(
            onClick = onOpenIntake,
            modifier = Modifier
                .fillMaxWidth()
                .minimumInteractiveComponentSize()
                .testTag("board_open_intake"),
            colors = ButtonDefaults.buttonColors(
                containerColor = AegisColors.NeonMint,
                contentColor = AegisColors.Background,
            ),
        ) {
            Text("Register new casualty")
        }

        // The notice sits where the cards would start. With an empty list the loop below draws
        // nothing, so both cases share one layout.
        if (visible.isEmpty()) {
            Text(
                text = "No casualties match the current filters.",
                color = AegisColors.Muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("board_empty"),
            )
        }
        visible.forEach { patient ->
            val stable = patient.vitals.isStable()
            // The whole card is clickable and passes the patient's id, not its tag, to the bedside
            // callback. The border takes the triage accent at 55% opacity.
            TacticalCard(
                modifier = Modifier
                    .clickable { onOpenBedsideForPatient(patient.id) }
                    .testTag("board_patient_${patient.id}"),
                borderColor = triageAccentColor(patient.triage).copy(alpha = 0.55f),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = patient.tag,
                        color = AegisColors.Foreground,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.Bold,
                            fontFamily = JetBrainsMonoFontFamily,
                        ),
                    )
                    TriageBadge(triage = patient.triage, compact = true)
                }
                // Joins age, team, transport label and status with middle dots. Unstable patients
                // get the warning color, so they stand out even while the vitals filter is ALL.
                Text(
                    text = "${patient.age}y \u00B7 ${patient.team} \u00B7 ${patient.transport.label} \u00B7 " +
                        if (stable) "STABLE" else "UNSTABLE",
                    color = if (stable) AegisColors.Muted else AegisColors.AlertWarning,
                    style = MaterialTheme.typography.labelMedium,
                )
                // isNotBlank also hides symptoms made only of whitespace, so no empty line is
                // drawn.
                if (patient.symptoms.isNotBlank()) {
                    Text(
                        text = patient.symptoms,
                        color = AegisColors.Foreground,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A chip built from a Box. Selection changes the fill, the border width and color, and the text
 * color, and it is also exposed through semantics.
 */
@Composable
private fun FilterChipBox(
    label: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The minimum size comes first so the tap area is at least a
    // standard touch target, clip precedes background so the fill is rounded, and clickable
    // precedes padding so the padding is part of the tap area.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) AegisColors.NeonMintSoft else AegisColors.Surface)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) AegisColors.NeonMint else AegisColors.BorderStrong,
                RoundedCornerShape(10.dp),
            )
            .clickable(onClick = onClick)
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) AegisColors.NeonMint else AegisColors.Foreground,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
