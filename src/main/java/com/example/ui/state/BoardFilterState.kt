/*
 * Immutable filter choices: triage and transport default to null, and the vitals filter defaults
 * to ALL, so a no-argument instance needs no inputs.
 */
package com.example.ui.state

import com.example.domain.model.Transport
import com.example.domain.model.Triage

data class BoardFilterState(
    val triageFilter: Triage? = null,
    val transportFilter: Transport? = null,
    val vitalsFilter: VitalsFilter = VitalsFilter.ALL
)
