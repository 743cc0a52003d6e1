/*
 * Calls a Firebase AI Logic generative model, giving both a single reply and streamed text. Both
 * are bounded by the orchestrator's cloud timeout.
 */
package com.example.data.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.generationConfig
import kotlinx.coroutines.withTimeout

class FirebaseAiLogicGateway(
    private val modelName: String = "gemini-3.5-flash-lite"
) : CloudAiGateway {

    override val modelDisplayName: String = modelName

    /**
     * Lazy, so the Firebase model is created on the first request, not at construction.
     */
    private val model: GenerativeModel by lazy {
        Firebase.ai.generativeModel(
            modelName = modelName,
            generationConfig = generationConfig {
                temperature = 0.2f
                maxOutputTokens = 512
            }
        )
    }

    override suspend fun generateText(prompt: String): String {
        // If the timeout passes, withTimeout throws TimeoutCancellationException to the caller
        // instead of returning empty text.
        val response = withTimeout(AiOrchestrator.CLOUD_TIMEOUT_MS) {
            model.generateContent(prompt)
        }
        return response.text?.trim()
            .orEmpty()
    }

    override suspend fun generateTextStream(
        prompt: String,
        onPartialText: (String) -> Unit
    ): String {
        val aggregated = StringBuilder()
        withTimeout(AiOrchestrator.CLOUD_TIMEOUT_MS) {
            model.generateContentStream(prompt).collect { chunk ->
                val piece = chunk.text.orEmpty()
                if (piece.isNotEmpty()) {
                    aggregated.append(piece)
                    // Callers get the cumulative text each time, not the new piece: chunks "Hel"
                    // then "lo" give "Hel" then "Hello".
                    onPartialText(aggregated.toString())
                }
            }
        }
        // Only the returned value is trimmed; the partial updates keep their whitespace.
        return aggregated.toString().trim()
    }
}
