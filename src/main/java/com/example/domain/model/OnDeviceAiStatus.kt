/*
 * Enumerates the states of the on-device model availability check, each carrying a user-facing
 * status message.
 */
package com.example.domain.model

enum class OnDeviceAiStatus(val label: String) {
    CHECKING("Checking on-device model availability…"),
    READY("Android Gemini Nano ready"),
    DOWNLOADING("Downloading on-device model…"),
    UNAVAILABLE("On-device Gemini Nano unavailable"),
    UNSUPPORTED("On-device Gemini Nano unsupported on this device"),
    ERROR("On-device model check failed"),
}
