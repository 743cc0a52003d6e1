/*
 * Bundles a patient with its revision string and updatedAt value.
 */
package com.example.data.local

import com.example.domain.model.Patient

data class RemotePatientSnapshot(
    val patient: Patient,
    val revision: String,
    val updatedAt: Long,
)
