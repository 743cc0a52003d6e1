package com.example.domain.model

/**
 * Generated text tagged with its producing AiSource; note defaults to null.
 */
data class AiResult(val text: String, val source: AiSource, val ms: Long, val note: String? = null)
