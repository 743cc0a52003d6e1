/*
 * Pairs a hospital with a count and list of tags assigned to it.
 */
package com.example.domain.engine

data class HospitalAllocation(
    val hospital: Hospital,
    val assignedCount: Int,
    val assignedTags: List<String>,
)
