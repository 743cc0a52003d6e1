/*
 * Pairs a triage category with the reasons that produced it.
 */
package com.example.domain.engine

import com.example.domain.model.Triage

data class TriageEvaluation(val triage: Triage, val rationale: List<String>)
