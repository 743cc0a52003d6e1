/*
 * Shared Compose building blocks for the app's dark tactical look. Two color lookups map each
 * triage level to an accent and a matching text color, and the badge and patient chips both draw
 * from them. TacticalBackground paints a grid and two radial glows behind any content.
 * TacticalCard is the padded, bordered column that InferenceTelemetryCard fills with an engine
 * hint, a run button, and either live streaming text or a finished result. The sign-in dialog
 * keeps its own loading and error state and hands the actual sign-in work to GoogleAuthHelper
 * through three callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import com.example.data.firebase.GoogleAuthHelper
import com.example.domain.model.AiResult
import com.example.domain.model.AiSource
import com.example.domain.model.NetworkMode
import com.example.domain.model.OnDeviceAiStatus
import com.example.domain.model.Patient
import com.example.domain.model.Triage
import com.example.ui.theme.AegisColors
import com.example.ui.theme.JetBrainsMonoFontFamily

/**
 * Maps each triage level to its accent color. The when has no else branch, so adding a Triage
 * value fails to compile here until it gets a color. The badge background and the selector dots
 * use this color.
 */
fun triageAccentColor(triage: Triage): Color = when (triage) {
    Triage.IMMEDIATE -> AegisColors.TriageImmediate
    Triage.DELAYED -> AegisColors.TriageDelayed
    Triage.MINIMAL -> AegisColors.TriageMinimal
    Triage.EXPECTANT -> AegisColors.TriageExpectant
}

/**
 * Companion to triageAccentColor that returns the text color meant to sit on that accent used as a
 * solid fill. The two lookups must stay paired per triage level because TriageBadge applies both
 * together.
 */
fun triageOnSolidColor(triage: Triage): Color = when (triage) {
    Triage.IMMEDIATE -> AegisColors.TriageImmediateOnSolid
    Triage.DELAYED -> AegisColors.TriageDelayedOnSolid
    Triage.MINIMAL -> AegisColors.TriageMinimalOnSolid
    Triage.EXPECTANT -> AegisColors.TriageExpectantOnSolid
}

/**
 * Subtle tactical background with faint neon mint + cloud blue corner glows.
 */
@Composable
fun TacticalBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Modifier order matters here. fillMaxSize follows the caller's modifier, the flat background
    // fills first, and drawBehind then paints the grid and glows over that background but beneath
    // the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AegisColors.Background)
            .drawBehind {
                // This is the pixel size of the Box, and every offset and radius below scales from
                // it. With w = 1000 and h = 2000, the top-left glow is centered at (120, 120) with
                // radius 650. Each glow gives the same center and radius to both the gradient and
                // the circle, so the fade reaches transparent exactly at the circle's edge. The
                // radii follow width only, so on a tall screen the glows do not grow with height.
                val w = size.width
                val h = size.height
                // faint grid lines
                val step = 36.dp.toPx()
                val lineColor = Color.White.copy(alpha = 0.032f)
                var x = 0f
                // The loop runs while x <= w, so a line lands on the far edge when the width is a
                // whole number of steps. For example, w = 1080 with a 72 px step draws 16 vertical
                // lines, at 0, 72, …, 1080.
                while (x <= w) {
                    drawLine(lineColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1f)
                    x += step
                }
                // This horizontal pass mirrors the vertical one. Both passes use a 1 px stroke on
                // every density, so the lines get thinner in dp on denser screens.
                var y = 0f
                while (y <= h) {
                    drawLine(lineColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
                    y += step
                }
                // mint glow top-left
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(AegisColors.NeonMint.copy(alpha = 0.08f), Color.Transparent),
                        center = Offset(w * 0.12f, h * 0.06f),
                        radius = w * 0.65f
                    ),
                    radius = w * 0.65f,
                    center = Offset(w * 0.12f, h * 0.06f)
                )
                // blue glow bottom-right
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(AegisColors.CloudBlue.copy(alpha = 0.07f), Color.Transparent),
                        center = Offset(w * 0.9f, h * 0.85f),
                        radius = w * 0.7f
                    ),
                    radius = w * 0.7f,
                    center = Offset(w * 0.9f, h * 0.85f)
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Content sits above everything painted in drawBehind and is aligned to the top-start
        // corner.
        content()
    }
}

/**
 * Bordered, rounded container in which the caller's modifier comes first and fillMaxWidth is
 * appended, so every card spans its parent's width. Children run in ColumnScope with 14 dp padding
 * and 10 dp gaps. That is why InferenceTelemetryCard can stack rows, columns and a button directly
 * inside it, one under another.
 */
@Composable
fun TacticalCard(
    modifier: Modifier = Modifier,
    borderColor: Color = AegisColors.Border,
    containerColor: Color = AegisColors.Card,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
        border = androidx.compose.foundation.BorderStroke(1.dp, borderColor),
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/**
 * Solid triage-colored badge with the matching on-solid text color.
 */
@Composable
fun TriageBadge(
    triage: Triage,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Both the background and the text color come from the triage lookups, so the badge's contrast
    // is whatever those paired functions return.
    val bg = triageAccentColor(triage)
    val fg = triageOnSolidColor(triage)
    // Clip comes before background so the fill takes the rounded shape. Compact mode trims the
    // horizontal padding from 10 to 8 dp and keeps the vertical padding at 5 dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Compact mode shows shortLabel and the full mode shows label, both uppercased. Turning
        // off softWrap and limiting to one line keep the badge to a single row whatever the
        // label's length.
        Text(
            text = if (compact) triage.shortLabel.uppercase() else triage.label.uppercase(),
            color = fg,
            softWrap = false,
            maxLines = 1,
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMonoFontFamily
            )
        )
    }
}

/**
 * Static notice row with an icon and a message. Callers may pass their own text, and the built-in
 * wording applies when they do not.
 */
@Composable
fun ClinicalNoticeBanner(
    text: String = "Drill & decision-support tool for trained responders. Confirm vitals, allergies, contraindications, and certified local medical protocol before treatment.",
    modifier: Modifier = Modifier
) {
    // The same 12 dp shape is given to clip, background and border, so the fill and the outline
    // share corners. Padding comes last so it sits inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AegisColors.Surface)
            .border(1.dp, AegisColors.Border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            imageVector = Icons.Default.VerifiedUser,
            contentDescription = "Clinical verification notice",
            modifier = Modifier.size(18.dp),
            tint = AegisColors.CloudBlue
        )
        // The muted text sits beside an 18 dp icon. Top alignment keeps the icon level with the
        // first line when the notice wraps onto several lines.
        Text(
            text = text,
            color = AegisColors.Muted,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Horizontally scrolling selector of in-field casualties showing triage color dot.
 */
@Composable
fun PatientSelectorStrip(
    patients: List<Patient>,
    selectedPatientId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A caption sits over a scrollable row of chips. Only the inner Row scrolls, so the caption
    // stays in place.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "ACTIVE CASUALTY SELECTOR",
            color = AegisColors.Muted,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
        )
        // rememberScrollState keeps the horizontal position across recompositions, so selecting a
        // chip does not jump the strip back to the start.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip is drawn per patient, in list order. An empty list leaves only the caption.
            patients.forEach { patient ->
                val isSelected = patient.id == selectedPatientId
                // isSelected compares ids. If selectedPatientId matches no patient, no chip is
                // highlighted; if ids repeat, every matching chip is. The dot color follows each
                // patient's own triage level.
                val accent = triageAccentColor(patient.triage)
                // minimumInteractiveComponentSize comes first to keep the touch target large. Clip
                // precedes background, border and clickable, so the fill and the ripple follow the
                // rounded shape. Padding comes last, so the whole padded chip is tappable.
                // semantics reports the selection to accessibility services. The test tag is built
                // from patient.tag, so two patients with the same tag share one tag.
                Row(
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isSelected) AegisColors.CardElevated else AegisColors.Surface)
                        .border(
                            width = if (isSelected) 1.5.dp else 1.dp,
                            color = if (isSelected) AegisColors.NeonMint else AegisColors.Border,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clickable { onSelect(patient.id) }
                        .semantics { selected = isSelected }
                        .testTag("patient_chip_${patient.tag}")
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This 9 dp circle in the triage accent color is the only triage cue on the
                    // chip.
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(accent)
                    )
                    Column {
                        Text(
                            text = patient.tag,
                            color = AegisColors.Foreground,
                            style = androidx.compose.material3.MaterialTheme.typography.titleSmall
                        )
                        // The secondary line joins age and team. For example, age 34 and team
                        // "Bravo" give "34y · Bravo".
                        Text(
                            text = "${patient.age}y · ${patient.team}",
                            color = AegisColors.Muted,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card that shows which engine a run will use and lets the user start it. Only
 * NetworkMode.OFFLINE_FIELD counts as offline; every other mode gets the cloud styling and text.
 * While isBusy is true the button is disabled and shows a spinner. Below the button the card shows
 * either live streaming text or the last result, never both.
 */
@Composable
fun InferenceTelemetryCard(
    title: String,
    networkMode: NetworkMode,
    onDeviceStatus: OnDeviceAiStatus,
    result: AiResult?,
    isBusy: Boolean,
    actionLabel: String,
    actionTestTag: String,
    onRunAction: () -> Unit,
    modifier: Modifier = Modifier,
    cloudModelName: String = "gemini-3.5-flash-lite",
    streamingText: String? = null
) {
    val isOffline = networkMode == NetworkMode.OFFLINE_FIELD
    // The hint describes the selected mode, not the outcome of a run, so it reads the same before
    // and after a result arrives. The backslash makes "$0" print literally instead of opening a
    // string template. Only the cloud hint includes cloudModelName.
    val engineHint = if (isOffline) {
        "On-device inference requested · 0ms Network Latency · Air-Gapped · \$0 Cloud Cost"
    } else {
        "Cloud Gemini ($cloudModelName) via Firebase AI Logic · Streaming Active"
    }

    // The border tint, at 40% alpha, follows the mode: mint when offline and blue otherwise. The
    // same isOffline switch picks the icon, the telemetry label color and the button color below.
    TacticalCard(
        modifier = modifier,
        borderColor = if (isOffline) AegisColors.NeonMint.copy(alpha = 0.4f) else AegisColors.CloudBlue.copy(alpha = 0.4f)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this inner row the whole header width, so the icon and the title
            // start at the left edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon reuses title as its content description. The icon image itself is
                // chosen by mode: a memory chip offline and a cloud otherwise.
                Icon(
                    imageVector = if (isOffline) Icons.Default.Memory else Icons.Default.Cloud,
                    contentDescription = title,
                    modifier = Modifier.size(20.dp),
                    tint = if (isOffline) AegisColors.NeonMint else AegisColors.CloudBlue
                )
                Text(
                    text = title,
                    color = AegisColors.Foreground,
                    style = androidx.compose.material3.MaterialTheme.typography.titleLarge
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(AegisColors.Surface)
                .border(1.dp, AegisColors.Border, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "INFERENCE TELEMETRY",
                color = if (isOffline) AegisColors.NeonMint else AegisColors.CloudBlue,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall
            )
            Text(
                text = engineHint,
                color = AegisColors.Foreground,
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium
            )
            // The device probe line appears only offline. In cloud mode onDeviceStatus is accepted
            // but not shown.
            if (isOffline) {
                Text(
                    text = "Device probe: ${onDeviceStatus.label}",
                    color = AegisColors.Muted,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
            }
        }

        // enabled = !isBusy blocks a second run until the caller clears isBusy. The test tag comes
        // from the caller, so each screen's button can be found separately in tests.
        Button(
            onClick = onRunAction,
            modifier = Modifier
                .fillMaxWidth()
                .minimumInteractiveComponentSize()
                .testTag(actionTestTag),
            enabled = !isBusy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isOffline) AegisColors.NeonMint else AegisColors.CloudBlue,
                contentColor = AegisColors.Background
            )
        ) {
            // The busy label depends only on the mode, not on whether any streaming text has
            // arrived yet.
            if (isBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = AegisColors.Background,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = if (isOffline) "Running local inference…" else "Streaming from $cloudModelName…",
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge
                )
            } else {
                Text(actionLabel, style = androidx.compose.material3.MaterialTheme.typography.labelLarge)
            }
        }

        when {
            // Branch order decides what shows. Streaming text needs both isBusy and non-blank
            // text, so while busy with empty text the previous result, if any, stays visible. Once
            // isBusy turns false the streaming text is hidden even if it is still set. If neither
            // branch matches, nothing is drawn below the button.
            isBusy && !streamingText.isNullOrBlank() -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AegisColors.Surface)
                        .border(1.dp, AegisColors.CloudBlue.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "STREAMING · ${cloudModelName.uppercase()}",
                        color = AegisColors.CloudBlue,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                    )
                    // streamingText is smart-cast to String here because the branch condition
                    // already ruled out null.
                    Text(
                        text = streamingText,
                        color = AegisColors.Foreground,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                    )
                }
            }

            result != null -> {
                // This when is exhaustive over AiSource, so a new source fails to compile until it
                // gets a color. Rules-based results reuse the delayed-triage color.
                val sourceColor = when (result.source) {
                    AiSource.CLOUD -> AegisColors.CloudBlue
                    AiSource.ANDROID_ON_DEVICE -> AegisColors.NeonMint
                    AiSource.RULES -> AegisColors.TriageDelayed
                }
                // The border takes the source color at 50% alpha, so cloud, on-device and rules
                // output can be told apart at a glance.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AegisColors.Surface)
                        .border(1.dp, sourceColor.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // SpaceBetween pins the engine name to the left and the latency to the
                        // right of this header row.
                        Text(
                            text = "ENGINE: ${result.source.displayName.uppercase()}",
                            color = sourceColor,
                            style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                        )
                        // result.latencyMs is printed as is, e.g. 412 becomes "412 ms".
                        Text(
                            text = "${result.latencyMs} ms",
                            color = AegisColors.Muted,
                            style = androidx.compose.material3.MaterialTheme.typography.labelMedium
                        )
                    }
                    // The result content is shown in full, with no line limit or truncation.
                    Text(
                        text = result.content,
                        color = AegisColors.Foreground,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                    )
                    // The warning row appears only when degradationReason is neither null nor
                    // blank, so an empty reason leaves no empty strip.
                    if (!result.degradationReason.isNullOrBlank()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(AegisColors.AlertWarningBg)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = "Fallback telemetry note",
                                modifier = Modifier.size(16.dp),
                                tint = AegisColors.AlertWarning
                            )
                            Text(
                                text = result.degradationReason,
                                color = AegisColors.Foreground,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Modal sign-in prompt that keeps its own loading and error state and passes the context, a
 * credential manager, this composition's coroutine scope and three callbacks to GoogleAuthHelper.
 * The first callback calls onSignedIn, the second shows the message it receives, and the third
 * only ends loading. Every callback clears isLoading, so the buttons come back whichever one runs.
 */
@Composable
fun GoogleSignInSheetDialog(
    onDismiss: () -> Unit,
    onSignedIn: () -> Unit
) {
    val context = LocalContext.current
    // This scope is tied to the dialog's composition and is cancelled when the dialog leaves it.
    val scope = rememberCoroutineScope()
    // While isLoading is true both buttons are disabled and dismiss requests are ignored, so the
    // dialog cannot be closed in the middle of a sign-in attempt.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The manager is keyed on context, so a new one is built only when the context changes, not on
    // every recomposition.
    val credentialManager = remember(context) {
        CredentialManager.create(context)
    }

    // A back press or outside tap while loading is dropped, not deferred. The user has to dismiss
    // again once loading ends.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        icon = {
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = "Sign in",
                tint = AegisColors.NeonMint
            )
        },
        title = {
            Text(
                text = "Aegis Ops identity",
                color = AegisColors.Foreground
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Sign in with Google to synchronize private, owner-scoped casualty records to Cloud Firestore. Unsigned field records stay safely on this device and are never imported automatically.",
                    color = AegisColors.Muted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                )
                // The error box appears only for a non-blank message. orEmpty is needed because
                // errorMessage is a delegated var, which Kotlin cannot smart-cast.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage.orEmpty(),
                        color = AegisColors.AlertCritical,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(AegisColors.AlertCriticalBg)
                            .padding(10.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    isLoading = true
                    errorMessage = null
                    GoogleAuthHelper.onGoogleSignInClicked(
                        context,
                        credentialManager,
                        scope,
                        {
                            // Each click first sets isLoading and clears any earlier error, so an
                            // old message vanishes as soon as a new attempt starts. This callback
                            // ends loading and then hands control to onSignedIn.
                            isLoading = false
                            onSignedIn()
                        },
                        { message ->
                            isLoading = false
                            // The message is stored as received. A blank message keeps the error
                            // box hidden, and the only visible effect is that the buttons are
                            // enabled again.
                            errorMessage = message
                        },
                        { isLoading = false }
                    )
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .testTag("continue_with_google_button"),
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AegisColors.NeonMint,
                    contentColor = AegisColors.Background
                )
            ) {
                // A spinner and label replace the button text while loading. The button is
                // disabled at the same time, so it cannot start a second attempt.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AegisColors.Background,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Signing in…")
                } else {
                    Text("Continue with Google")
                }
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .testTag("close_sign_in_button"),
                enabled = !isLoading,
                border = androidx.compose.foundation.BorderStroke(1.dp, AegisColors.BorderStrong)
            ) {
                // Close calls onDismiss directly and is disabled while loading, which matches the
                // guard in onDismissRequest.
                Text("Close")
            }
        },
        containerColor = AegisColors.Card,
        titleContentColor = AegisColors.Foreground,
        textContentColor = AegisColors.Foreground
    )
}
