/*
 * Two severity levels that ContraindicationEngine attaches to each alert.
 */
package com.example.domain.engine

enum class AlertSeverity {
    CRITICAL,
    WARNING,
}
