/*
 * Three vitals filter choices, each carrying the label it displays.
 */
package com.example.ui.state

enum class VitalsFilter(val label: String) {
    ALL("All"),
    STABLE("Stable"),
    UNSTABLE("Unstable")
}
