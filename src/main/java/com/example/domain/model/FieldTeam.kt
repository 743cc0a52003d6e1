/*
 * Lists field teams, each with a display name and a tag prefix.
 */
package com.example.domain.model

enum class FieldTeam(val displayName: String, val tagPrefix: String) {
    ALPHA("Alpha", "A"),
    BRAVO("Bravo", "B"),
    CHARLIE("Charlie", "C"),
    DELTA("Delta", "D");

    companion object {
        /**
         * Matches the display name ignoring case; null or unmatched input falls back to ALPHA.
         */
        fun fromName(raw: String?): FieldTeam = entries.firstOrNull { it.displayName.equals(raw, ignoreCase = true) } ?: ALPHA
    }
}
