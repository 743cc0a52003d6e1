/*
 * Lists injury kinds, each with a lowercase code and a readable label.
 */
package com.example.domain.model

enum class Injury(val code: String, val label: String) {
    BURNS("burns", "Burns"),
    BLUNT("blunt", "Blunt trauma"),
    HEMORRHAGE("hemorrhage", "Hemorrhage"),
    INHALATION("inhalation", "Inhalation"),
    FRACTURE("fracture", "Fracture"),
    PENETRATING("penetrating", "Penetrating");

    companion object {
        /**
         * Matches either the code or the constant name, ignoring case, and returns null rather
         * than a default when nothing matches.
         */
        fun fromCode(raw: String?): Injury? = entries.firstOrNull { it.code.equals(raw, true) || it.name.equals(raw, true) }
    }
}
