/*
 * Read-only row describing one patient's place in a transport queue; etaMinutes may be null.
 */
package com.example.domain.engine

import com.example.domain.model.Triage

data class TransportQueueEntry(
    val patientId: String,
    val tag: String,
    val age: Int,
    val triage: Triage,
    val score: Int,
    val destinationName: String,
    val modality: EvacModality,
    val etaMinutes: Int?,
)
