package com.example.domain.model

/**
 * Generated text tagged with its producing AiSource; degradationReason defaults to null.
 */
data class AiResult(val content: String, val source: AiSource, val latencyMs: Long, val degradationReason: String? = null)
