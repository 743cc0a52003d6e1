/*
 * Holds six vital signs; a reading counts as stable only when all five threshold checks pass.
 */
package com.example.domain.model

data class Vitals(val hr: Int, val sbp: Int, val dbp: Int, val spo2: Int, val rr: Int, val gcs: Int) {
    fun isStable(): Boolean = sbp >= 90 && spo2 >= 94 && gcs >= 14 && hr <= 120 && rr > 0
}
