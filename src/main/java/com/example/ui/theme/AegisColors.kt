package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * AEGIS TRIAGE dark theme color palette.
 */
object AegisColors {

    // --- Core Backgrounds & Surfaces ---
    /** Root background color (near-black with a blue tint). */
    val Background = Color(0xFF0B1020)
    /** Surface fill. */
    val Surface = Color(0xFF0D1526)
    /** Framed card component background fill. */
    val Card = Color(0xFF151D30)
    /** Higher-elevation card fill. */
    val CardElevated = Color(0xFF1B263F)
    /** Primary text color (#F3F6FA). */
    val Foreground = Color(0xFFF3F6FA)
    /** Muted labels / secondary text (#9AA8BA). */
    val Muted = Color(0xFF9AA8BA)
    /** White stroke/border line at 12% alpha. */
    val Border = Color(0x1FFFFFFF)
    /** Strong white edge stroke at 22% alpha. */
    val BorderStrong = Color(0x38FFFFFF)

    // --- Brand Colors ---
    /** Primary Neon Mint signature accent (#5FFBC0). */
    val NeonMint = Color(0xFF5FFBC0)
    /**
     * Same RGB as NeonMint with alpha 0x22 (34/255, about 13%), so container fills tint whatever
     * sits beneath them.
     */
    val NeonMintSoft = Color(0x225FFBC0)
    /** Secondary Cloud Blue accent (#69C7F2). */
    val CloudBlue = Color(0xFF69C7F2)
    val CloudBlueSoft = Color(0x2269C7F2)

    // --- Triage Category Colors ---
    val TriageImmediate = Color(0xFFFF4D5E)
    /**
     * Alpha 0x29 is 41/255, about 16%; each Bg keeps its accent's RGB so the tint matches the
     * solid colour.
     */
    val TriageImmediateBg = Color(0x29FF4D5E)
    /**
     * Dark text sits on the bright solid fill; only Expectant uses light text, since its solid
     * fill is itself dark.
     */
    val TriageImmediateOnSolid = Color(0xFF0B1020)

    val TriageDelayed = Color(0xFFFFB830)
    val TriageDelayedBg = Color(0x29FFB830)
    val TriageDelayedOnSolid = Color(0xFF0B1020)

    /**
     * A separate literal equal to NeonMint, so editing the brand accent does not change this.
     */
    val TriageMinimal = Color(0xFF5FFBC0)
    val TriageMinimalBg = Color(0x265FFBC0)
    val TriageMinimalOnSolid = Color(0xFF0B1020)

    val TriageExpectant = Color(0xFF333F56)
    /**
     * Alpha 0x44 (68/255, about 27%) is the highest of the Bg tints.
     */
    val TriageExpectantBg = Color(0x44333F56)
    val TriageExpectantOnSolid = Color(0xFFF3F6FA)

    // --- Semantic Alerting Colors ---
    /** Critical alert accent. */
    val AlertCritical = Color(0xFFFF4D5E)
    val AlertCriticalBg = Color(0x26FF4D5E)
    /** Warning alert accent. */
    val AlertWarning = Color(0xFFFFB830)
    val AlertWarningBg = Color(0x24FFB830)
}
