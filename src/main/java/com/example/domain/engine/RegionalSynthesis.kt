/*
 * Carries synthesize's output: triage and team counts, hospital allocations, the transport queue
 * and the total patient count.
 */
package com.example.domain.engine

import com.example.domain.model.Triage

data class RegionalSynthesis(
    val triageCounts: Map<Triage, Int>,
    val teamCounts: Map<String, Int>,
    val allocations: List<HospitalAllocation>,
    val transportQueue: List<TransportQueueEntry>,
    val totalCasualties: Int
)
