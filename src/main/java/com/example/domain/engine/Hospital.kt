/*
 * Hospital record: trauma level, free bed and ICU counts, burn and pediatric capability, travel
 * minutes.
 */
package com.example.domain.engine

data class Hospital(
    val id: String,
    val name: String,
    val traumaLevel: Int,
    val bedsFree: Int,
    val icuFree: Int,
    val burnUnit: Boolean,
    val groundMinutes: Int,
    val airMinutes: Int,
    val pediatricSpecialist: Boolean = false,
)
