/*
 * Lists triage categories with long and short labels and a severity weight running from IMMEDIATE
 * at 3 down to EXPECTANT at 0.
 */
package com.example.domain.model

enum class Triage(val label: String, val shortLabel: String, val severityWeight: Int) {
    IMMEDIATE("Immediate · Red", "Immediate", 3),
    DELAYED("Delayed · Yellow", "Delayed", 2),
    MINIMAL("Minimal · Green", "Minimal", 1),
    EXPECTANT("Expectant · Black", "Expectant", 0);

    companion object {
        /**
         * Unmatched or null input defaults to DELAYED.
         */
        fun fromRaw(raw: String?): Triage = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DELAYED
    }
}
