/*
 * Transport modes, each carrying a label identical to its constant name.
 */
package com.example.domain.engine

enum class EvacModality(val label: String) {
    AIR("AIR"),
    GROUND("GROUND"),
}
