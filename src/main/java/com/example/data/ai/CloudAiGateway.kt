/*
 * Cloud text generation contract. The default streaming sends the finished text once, and only
 * when it is not blank.
 */
package com.example.data.ai

interface CloudAiGateway {
    val modelDisplayName: String
        get() = "gemini-3.5-flash-lite"

    suspend fun generateText(prompt: String): String

    suspend fun generateTextStream(
        prompt: String,
        onPartialText: (String) -> Unit
    ): String {
        val full = generateText(prompt)
        if (full.isNotBlank()) {
            onPartialText(full)
        }
        return full
    }
}
