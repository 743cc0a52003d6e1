/*
 * Draws the top header of the incident workflow from one IncidentUiState snapshot and hands every
 * user action back through callbacks, so the caller owns all state changes and redraws the header
 * with new state. The column stacks, in order: a logo and title row, a two-way network mode
 * toggle, a tinted status strip, an account card, a scrollable destination bar, and triage count
 * tiles. Whether the mode is offline drives which toggle segment is highlighted, the strip text
 * and the accent colour. Two private helpers draw the toggle segments and the count tiles, each
 * carrying a test tag for UI tests.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.NetworkMode
import com.example.domain.model.Triage
import com.example.ui.navigation.AegisDestination
import com.example.ui.state.IncidentUiState
import com.example.ui.theme.AegisColors
import com.example.ui.theme.ChakraPetchFontFamily
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Compact product header for the mobile workflow.
 */
@Composable
fun AegisAppShellHeader(
    uiState: IncidentUiState,
    currentDestination: AegisDestination,
    onSelectNetworkMode: (NetworkMode) -> Unit,
    onNavigate: (AegisDestination) -> Unit,
    onOpenSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onManualSync: () -> Unit,
    onImportGuestRecords: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only OFFLINE_FIELD counts as offline, so every other NetworkMode value selects the online
    // segment, the uplink text and the blue accent.
    val isOffline = uiState.networkMode == NetworkMode.OFFLINE_FIELD
    // This accent is computed once and reused by the status strip for its text, its 10% alpha fill
    // and its 35% alpha border, so the strip always matches the selected segment.
    val modeAccent = if (isOffline) AegisColors.NeonMint else AegisColors.CloudBlue

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Fixed 44dp logo tile; clip comes before background so the gradient fill is rounded,
            // and the border is given the same 12dp shape so its outline lines up with the clip.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(AegisColors.CardElevated, AegisColors.Surface)))
                    .border(1.5.dp, Brush.linearGradient(listOf(AegisColors.NeonMint, AegisColors.CloudBlue)), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The gradient is applied through TextStyle.brush rather than a colour, so the
                // glyph itself is filled with the mint to blue ramp.
                Text(
                    text = "Æ",
                    style = TextStyle(
                        brush = Brush.linearGradient(listOf(AegisColors.NeonMint, AegisColors.CloudBlue)),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = ChakraPetchFontFamily
                    )
                )
            }

            // Weight 1f lets the title column take all width left after the 44dp logo and the 12dp
            // gap, so long subtitles wrap instead of pushing the logo off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "AEGIS//TRIAGE",
                    style = TextStyle(
                        brush = Brush.horizontalGradient(listOf(AegisColors.NeonMint, AegisColors.CloudBlue)),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = ChakraPetchFontFamily,
                        letterSpacing = 1.2.sp
                    )
                )
                // The subtitle is capped at two lines and ellipsized, which keeps the header
                // height bounded on narrow screens.
                Text(
                    text = "MCI DRILL · OPERATION FAULTLINE · M6.9 EARTHQUAKE · SECTOR 4",
                    color = AegisColors.Muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "SIMULATE NETWORK STATE",
                    color = AegisColors.Muted,
                    style = MaterialTheme.typography.labelSmall
                )
                // This reading comes from hasDeviceConnectivity and is shown separately from the
                // selected mode, so the simulated mode and the device's real connectivity can
                // disagree on screen.
                Text(
                    text = if (uiState.hasDeviceConnectivity) "OS NET: ONLINE" else "OS NET: OFFLINE",
                    color = if (uiState.hasDeviceConnectivity) AegisColors.CloudBlue else AegisColors.Muted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            
            // Both segments take weight 1f, so they split the row evenly after the 4dp padding and
            // 6dp gap; tapping a segment only reports the mode, and the highlight moves once the
            // caller supplies new state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AegisColors.Surface)
                    .border(1.dp, AegisColors.Border, RoundedCornerShape(12.dp))
                    .padding(4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Selection is isOffline for this segment and its negation for the next, so
                // exactly one of the two segments is always marked selected.
                NetworkToggleSegment(
                    label = "Offline Field",
                    selected = isOffline,
                    activeColor = AegisColors.NeonMint,
                    icon = Icons.Filled.Bolt,
                    testTag = "network_toggle_offline",
                    onClick = { onSelectNetworkMode(NetworkMode.OFFLINE_FIELD) },
                    modifier = Modifier.weight(1f)
                )
                NetworkToggleSegment(
                    label = "Online Uplink",
                    selected = !isOffline,
                    activeColor = AegisColors.CloudBlue,
                    icon = Icons.Filled.Cloud,
                    testTag = "network_toggle_online",
                    onClick = { onSelectNetworkMode(NetworkMode.ONLINE_UPLINK) },
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(modeAccent.copy(alpha = 0.1f))
                .border(1.dp, modeAccent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The test tag sits on the text rather than the row so tests can assert which of the
            // two messages is shown.
            Text(
                modifier = Modifier.testTag("network_status_strip"),
                text = if (isOffline) {
                    "NO CONNECTIVITY — all inference running on-device, air-gapped"
                } else {
                    "UPLINK ESTABLISHED — escalating to regional command via Firebase AI Logic"
                },
                color = modeAccent,
                style = MaterialTheme.typography.labelMedium
            )
        }

            // The account card switches on whether authUser is null: signed out it offers sign-in,
            // signed in it shows the user line plus sync and sign-out buttons.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AegisColors.Card)
                    .border(1.dp, AegisColors.Border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            modifier = Modifier.testTag("cloud_status_text"),
                            text = uiState.cloudStatusSummary,
                            color = AegisColors.Foreground,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                        )
                        // Falls back to a label built from the first eight characters of the uid
                        // when the email is null; take(8) returns the whole uid if it is shorter.
                        uiState.authUser?.let { user ->
                            Text(
                                text = user.email ?: "Signed in (${user.uid.take(8)})",
                                color = AegisColors.CloudBlue,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // This branch must match the null check above, so that a signed-in user sees
                    // their identity line and the sync controls together.
                    if (uiState.authUser == null) {
                        OutlinedButton(
                            onClick = onOpenSignIn,
                            modifier = Modifier.minimumInteractiveComponentSize().testTag("sign_in_cloud_button"),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, AegisColors.CloudBlue.copy(alpha = 0.7f))
                        ) { Text("Sign in") }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            IconButton(onClick = onManualSync, modifier = Modifier.testTag("manual_sync_button")) {
                                Icon(Icons.Filled.CloudUpload, contentDescription = null)
                            }
                            IconButton(onClick = onSignOut, modifier = Modifier.testTag("sign_out_button")) {
                                Icon(Icons.Filled.Cloud, contentDescription = null)
                            }
                        }
                    }
                }

                // The import button appears only when both conditions hold; a signed-out user with
                // local records, or a signed-in user with zero, sees nothing here.
                if (uiState.authUser != null && uiState.guestRecordCount > 0) {
                    Button(
                        onClick = onImportGuestRecords,
                        modifier = Modifier
                            .fillMaxWidth()
                            .minimumInteractiveComponentSize()
                            .testTag("import_guest_records_button"),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AegisColors.NeonMint, contentColor = AegisColors.Background)
                    ) {
                        Icon(Icons.Filled.CloudUpload, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        // The noun follows the count: 1 gives "Save 1 local record to my account",
                        // while 3 gives "Save 3 local records to my account".
                        Text("Save ${uiState.guestRecordCount} local ${if (uiState.guestRecordCount == 1) "record" else "records"} to my account", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }

            // horizontalScroll lets the bar hold any number of destinations without squeezing
            // them, since each chip keeps its natural width.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow the enum's declaration order, and exactly one is highlighted when
                // currentDestination is one of the entries.
                AegisDestination.entries.forEach { destination ->
                    val selected = destination == currentDestination
                    // The three colour choices and the thicker 1.5dp border all key off the same
                    // selected flag, so a chip's fill, outline and content change together.
                    val background = if (selected) AegisColors.NeonMintSoft else AegisColors.Surface
                    val border = if (selected) AegisColors.NeonMint else AegisColors.Border
                    val contentColor = if (selected) AegisColors.NeonMint else AegisColors.Muted
                    // minimumInteractiveComponentSize comes first so the chip gets Material's
                    // minimum touch target even when its content is smaller; the semantics flag
                    // exposes the selection to accessibility services and tests.
                    Row(
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .clip(RoundedCornerShape(12.dp))
                            .background(background)
                            .border(if (selected) 1.5.dp else 1.dp, border, RoundedCornerShape(12.dp))
                            .clickable { onNavigate(destination) }
                            .semantics { this.selected = selected }
                            .testTag("nav_${destination.route}")
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon has no content description because the label next to it already
                        // names the destination.
                        Icon(destination.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = contentColor)
                        Text(
                            text = destination.navLabel,
                            color = contentColor,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                        )
                    }
                }
            }

            // Missing Triage keys in the map read as 0, so a category with no patients still shows
            // a tile with a zero count.
            val counts = uiState.triageCounts
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // All three tiles in this row take weight 1f, splitting the width equally
                    // after the two 6dp gaps.
                    GlobalCountTile("IMMEDIATE", counts[Triage.IMMEDIATE] ?: 0, AegisColors.TriageImmediate, "global_count_immediate", Modifier.weight(1f))
                    GlobalCountTile("DELAYED", counts[Triage.DELAYED] ?: 0, AegisColors.TriageDelayed, "global_count_delayed", Modifier.weight(1f))
                    GlobalCountTile("MINIMAL", counts[Triage.MINIMAL] ?: 0, AegisColors.TriageMinimal, "global_count_minimal", Modifier.weight(1f))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weights 1f and 2f, the expectant tile gets one third and the total tile
                    // two thirds of the row width left after the gap.
                    GlobalCountTile("EXPECTANT", counts[Triage.EXPECTANT] ?: 0, AegisColors.Muted, "global_count_expectant", Modifier.weight(1f))
                    // The total is the size of the patient list rather than the sum of the four
                    // category counts.
                    GlobalCountTile("TOTAL CASUALTIES", uiState.patients.size, AegisColors.CloudBlue, "global_count_total", Modifier.weight(2f))
                }
            }
        }
}

/**
 * Draws one half of the mode toggle. Selection only changes colours, weight and border, never
 * layout size, so switching modes does not make the row jump. The border stays in the modifier
 * chain at 0dp and transparent when unselected, and padding comes last so the whole padded area is
 * clickable.
 */
@Composable
private fun NetworkToggleSegment(
    label: String,
    selected: Boolean,
    activeColor: Color,
    icon: ImageVector,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) activeColor.copy(alpha = 0.2f) else Color.Transparent)
            .border(if (selected) 1.dp else 0.dp, if (selected) activeColor else Color.Transparent, RoundedCornerShape(9.dp))
            .clickable { onClick() }
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Icon and label share one tint rule, active colour when selected and muted otherwise, so
        // the pair always read as one state.
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (selected) activeColor else AegisColors.Muted)
        Spacer(modifier = Modifier.width(5.dp))
        // A single ellipsized line keeps both segments the same height when a label is too long
        // for half the row.
        Text(
            text = label,
            color = if (selected) activeColor else AegisColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        )
    }
}

/**
 * Draws one label and count pair inside a card whose outline is the accent at 35% alpha, with the
 * label pushed left and the count pushed right by SpaceBetween.
 */
@Composable
private fun GlobalCountTile(
    label: String,
    count: Int,
    accent: Color,
    testTag: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(AegisColors.Card)
            .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the label is limited to one line with an ellipsis, so in a narrow tile the label
        // gives up space and the count's digits are not truncated.
        Text(
            text = label,
            color = AegisColors.Muted,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count uses a monospaced font, so tiles keep the same width for digits as values
        // change.
        Text(
            text = count.toString(),
            color = accent,
            style = MaterialTheme.typography.titleMedium.copy(fontFamily = JetBrainsMonoFontFamily, fontWeight = FontWeight.Bold)
        )
    }
}
