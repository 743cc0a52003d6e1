/*
 * Holds one casualty record: identity, team, vitals, injuries, history, triage category, transport
 * status and rationale lines.
 */
package com.example.domain.model

data class Patient(
    val id: String,
    val tag: String,
    val team: String,
    val age: Int,
    val weightKg: Double,
    val ambulatory: Boolean,
    val vitals: Vitals,
    val injuries: List<Injury>,
    val allergies: List<String>,
    val meds: List<String>,
    val symptoms: String,
    val triage: Triage,
    val transport: Transport,
    val createdAt: Long,
    val rationale: List<String>,
)
