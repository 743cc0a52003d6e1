/*
 * Packs per-id AI results, per-id streaming text and the optional busy id into one Triple so the
 * three values travel together.
 */
package com.example.ui.state

import com.example.domain.model.AiResult

    internal class BedsideAiCombiner : suspend (Map<String, AiResult>, Map<String, String>, String?) -> Triple<Map<String, AiResult>, Map<String, String>, String?> {
        /**
         * A null busyId is kept as null in the triple, not replaced with a default.
         */
        override suspend fun invoke(
            results: Map<String, AiResult>,
            streaming: Map<String, String>,
            busyId: String?,
        ): Triple<Map<String, AiResult>, Map<String, String>, String?> = Triple(results, streaming, busyId)
    }
