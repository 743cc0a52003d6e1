/*
 * Value holding one alert: its severity, a short title and a message.
 */
package com.example.domain.engine

data class ClinicalAlert(
    val severity: AlertSeverity,
    val title: String,
    val message: String,
)
