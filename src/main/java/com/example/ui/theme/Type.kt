/*
 * Builds three font families, each backed by one font resource registered at several weights, and
 * fills the Material 3 type scale with them. Chakra Petch covers display, headline and titleLarge.
 * Inter covers titleMedium, body and labelLarge. JetBrains Mono covers titleSmall, labelMedium and
 * labelSmall. Theme.kt hands AegisTypography to MaterialTheme. Scale slots not set here, such as
 * displayLarge or headlineLarge, keep Material's default styles and fonts.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every entry points at the same resource. The weight tag only lets the font matcher pick an entry
 * for a requested weight, so how Bold looks depends on that one file.
 */
val ChakraPetchFontFamily = FontFamily(
    Font(com.example.R.font.chakra_petch, FontWeight.Normal),
    Font(com.example.R.font.chakra_petch, FontWeight.SemiBold),
    Font(com.example.R.font.chakra_petch, FontWeight.Bold)
)

/**
 * Same pattern as above: one resource listed under four weights.
 */
val InterFontFamily = FontFamily(
    Font(com.example.R.font.inter, FontWeight.Normal),
    Font(com.example.R.font.inter, FontWeight.Medium),
    Font(com.example.R.font.inter, FontWeight.SemiBold),
    Font(com.example.R.font.inter, FontWeight.Bold)
)

/**
 * titleSmall asks this family for SemiBold, which is not listed here, so the font matcher resolves
 * it to one of the listed weights.
 */
val JetBrainsMonoFontFamily = FontFamily(
    Font(com.example.R.font.jetbrains_mono, FontWeight.Normal),
    Font(com.example.R.font.jetbrains_mono, FontWeight.Medium),
    Font(com.example.R.font.jetbrains_mono, FontWeight.Bold)
)

/**
 * Line heights run about 1.2 to 1.47 times the font size. For example, displaySmall is 34 / 28 ≈
 * 1.21 and bodyLarge is 22 / 15 ≈ 1.47. The monospace label styles also add 0.4 to 0.5 sp of
 * letter spacing.
 */
val AegisTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = ChakraPetchFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = 0.5.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = ChakraPetchFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.4.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = ChakraPetchFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.3.sp
    ),
    titleLarge = TextStyle(
        fontFamily = ChakraPetchFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        letterSpacing = 0.25.sp
    ),
    titleMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 21.sp
    ),
    titleSmall = TextStyle(
        fontFamily = JetBrainsMonoFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.4.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    labelLarge = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.2.sp
    ),
    labelMedium = TextStyle(
        fontFamily = JetBrainsMonoFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        letterSpacing = 0.4.sp
    ),
    labelSmall = TextStyle(
        fontFamily = JetBrainsMonoFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 10.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.5.sp
    )
)
