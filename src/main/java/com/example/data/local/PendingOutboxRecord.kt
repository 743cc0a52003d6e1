/*
 * Holds a patient together with the scope, revision string and updatedAt value it is queued under.
 */
package com.example.data.local

import com.example.domain.model.Patient

data class PendingOutboxRecord(
    val scope: String,
    val patient: Patient,
    val revision: String,
    val updatedAt: Long,
)
