package com.example.domain.engine

/**
 * A single computed pediatric drug dose, already weight-based and maximum-capped.
 */
data class PediatricDose(
    val medication: String,
    val ruleLabel: String,   // e.g. "0.01 mg/kg"
    val maxLabel: String,    // e.g. "1 mg"
    val calculatedAmount: Double,
    val unit: String,        // mg, mcg, mL
    val formattedDose: String, // display-ready e.g. "0.3 mg"
    val cappedAtMax: Boolean   // true when the maximum applied
)
