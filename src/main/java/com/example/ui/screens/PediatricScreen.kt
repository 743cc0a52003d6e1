/*
 * Renders the pediatric dose calculator for the selected casualty. The casualty's age goes through
 * PediatricEngine to an estimated weight, that weight to a list of doses, and each dose becomes a
 * row that switches to warning colors when it is flagged as capped at a maximum. A selector strip
 * changes the casualty through the view model, which updates uiState.selectedPatient and so the
 * estimate and doses on the next recomposition. The recorded weight is only displayed and never
 * feeds the calculation.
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
import com.example.domain.engine.PediatricDose
import com.example.domain.engine.PediatricEngine
import com.example.ui.components.ClinicalNoticeBanner
import com.example.ui.components.PatientSelectorStrip
import com.example.ui.components.TacticalCard
import com.example.ui.navigation.AegisDestination
import com.example.ui.state.IncidentUiState
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Adds the pediatric dosage calculator as one keyed item, for the selected casualty.
 */
fun LazyListScope.pediatricScreenContent(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    // A fixed key, distinct from the other screens' keys, identifies this item in the shared lazy
    // list.
    item(key = "pediatric_main") {
        PediatricBody(uiState, viewModel)
    }
}

@Composable
private fun PediatricBody(
    uiState: IncidentUiState,
    viewModel: IncidentViewModel,
) {
    val patient = uiState.selectedPatient
    // Doses follow the age-based estimate; the recorded weight is shown beside it for comparison.
    val estimatedKg = PediatricEngine.estimateWeightKg(patient.age)
    // remember keyed on the estimate reruns calculateDoses only when the estimated weight changes.
    // Switching to another casualty with the same estimate reuses the cached list.
    val doses = remember(estimatedKg) { PediatricEngine.calculateDoses(estimatedKg) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("pediatric_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(AegisDestination.PEDIATRIC)
        // Choosing another casualty calls selectPatient. This screen then recomposes with the new
        // selectedPatient, and the estimate and doses follow.
        PatientSelectorStrip(
            patients = uiState.patients,
            selectedPatientId = patient.id,
            onSelect = viewModel::selectPatient,
        )

        TacticalCard(borderColor = AegisColors.NeonMint.copy(alpha = 0.4f)) {
            Text(
                text = "WEIGHT ESTIMATE \u00B7 ${patient.tag} \u00B7 ${patient.age}y",
                color = AegisColors.NeonMint,
                style = MaterialTheme.typography.labelMedium,
            )
            // toInt truncates, as on Bedside; the age estimates are whole kilograms.
            Text(
                text = "${estimatedKg.toInt()} kg",
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.displaySmall.copy(fontFamily = JetBrainsMonoFontFamily),
                modifier = Modifier.testTag("pediatric_weight"),
            )
            // The recorded weight is truncated the same way, so 18.9 kg shows as 18 kg.
            Text(
                text = "Recorded weight: ${patient.weightKg.toInt()} kg",
                color = AegisColors.Muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("pediatric_recorded_weight"),
            )
        }

        TacticalCard {
            Text(
                text = "WEIGHT-BASED EMERGENCY DOSES",
                color = AegisColors.CloudBlue,
                style = MaterialTheme.typography.labelMedium,
            )
            // Draws one DoseRow per dose, in the order calculateDoses returns them.
            doses.forEach { dose -> DoseRow(dose) }
        }

        ClinicalNoticeBanner()
    }
}

/**
 * The cappedAtMax flag changes the background, the border, the dose color and adds a label all at
 * once, so a capped dose is marked in four ways.
 */
@Composable
private fun DoseRow(dose: PediatricDose) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (dose.cappedAtMax) AegisColors.AlertWarningBg else AegisColors.Surface)
            .border(
                1.dp,
                if (dose.cappedAtMax) AegisColors.AlertWarning.copy(alpha = 0.55f) else AegisColors.Border,
                RoundedCornerShape(10.dp),
            )
            .testTag("pediatric_dose_${dose.medication}")
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dose.medication,
                color = AegisColors.Foreground,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = dose.formattedDose,
                color = if (dose.cappedAtMax) AegisColors.AlertWarning else AegisColors.NeonMint,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = JetBrainsMonoFontFamily,
                ),
                modifier = Modifier.testTag("pediatric_dose_value_${dose.medication}"),
            )
        }
        // The rule and the maximum come preformatted from the dose and are joined as "rule · max
        // limit".
        Text(
            text = "${dose.ruleLabel} \u00B7 max ${dose.maxLabel}",
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
        )
        if (dose.cappedAtMax) {
            Text(
                text = "CAPPED AT MAXIMUM",
                color = AegisColors.AlertWarning,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.testTag("pediatric_capped_${dose.medication}"),
            )
        }
    }
}
