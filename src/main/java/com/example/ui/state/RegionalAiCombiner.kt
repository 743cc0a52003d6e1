/*
 * Bundles the optional regional AI result, its streaming text and busy flag into a Triple that
 * AiSliceCombiner reads in this order.
 */
package com.example.ui.state

import com.example.domain.model.AiResult

    internal class RegionalAiCombiner : suspend (AiResult?, String, Boolean) -> Triple<AiResult?, String, Boolean> {
        override suspend fun invoke(
            result: AiResult?,
            streaming: String,
            busy: Boolean,
        ): Triple<AiResult?, String, Boolean> = Triple(result, streaming, busy)
    }
