/*
 * Validation outcome: a valid flag plus error messages, empty by default.
 */
package com.example.domain.engine

data class IntakeValidationResult(
    val valid: Boolean,
    val errors: List<String> = emptyList(),
)
