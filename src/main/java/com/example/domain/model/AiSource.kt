/*
 * Names the origins of generated text, each with a display name.
 */
package com.example.domain.model

enum class AiSource(val displayName: String) {
    ANDROID_ON_DEVICE("Android Gemini Nano"),
    CLOUD("Cloud Gemini (Firebase AI Logic)"),
    RULES("Local Protocol Engine"),
}
