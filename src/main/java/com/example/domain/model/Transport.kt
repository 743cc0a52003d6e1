/*
 * Lists transport dispositions, each with a display label.
 */
package com.example.domain.model

enum class Transport(val label: String) {
    AWAITING("Awaiting"),
    GROUND("Ground"),
    AIR("Air"),
    TREATED_ON_SITE("Treated on site");

    companion object {
        /**
         * Matches constant names ignoring case; anything else, including null, becomes AWAITING.
         */
        fun fromRaw(raw: String?): Transport = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: AWAITING
    }
}
