// Stand-in for com.google.firebase.ai.GenerativeModel (Firebase AI Logic; no generative model can
// be had here): answers with text built from the prompt it is given, each prompt line echoed back
// under a heading that names the stand-in, cut to maxOutputTokens words, streamed in pieces.
package com.google.firebase.ai

import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GenerativeModel internal constructor(
    private val modelName: String,
    private val generationConfig: GenerationConfig?,
) {

    /**
     * This stub never fails, while the SDK's model throws on network, quota or blocked-content
     * errors.
     */
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        GenerateContentResponse(pieces(prompt).joinToString(""))

    fun generateContentStream(prompt: String): Flow<GenerateContentResponse> = flow {
        pieces(prompt).forEach { emit(GenerateContentResponse(it)) }
    }

    /** The answer to [prompt] in pieces of a few words, each keeping its trailing whitespace. */
    private fun pieces(prompt: String): List<String> {
        val lines = prompt.lines().map(String::trim).filter(String::isNotEmpty)
        val answer = buildString {
            append("[$modelName stand-in] The ${lines.size} lines of the prompt, as given:")
            lines.forEach { append("\n- ").append(it) }
        }
        val words = Regex("\\S+\\s*").findAll(answer).map { it.value }.toList()
        val kept = generationConfig?.maxOutputTokens?.let { words.take(it) } ?: words
        return kept.chunked(WORDS_PER_PIECE) { it.joinToString("") }
    }

    private companion object {
        const val WORDS_PER_PIECE = 6
    }
}
