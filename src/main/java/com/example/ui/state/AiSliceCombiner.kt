/*
 * Merges the on-device AI status with the bedside and regional triples into one
 * IncidentViewModel.AiSlice.
 */
package com.example.ui.state

import com.example.domain.model.AiResult
import com.example.domain.model.OnDeviceAiStatus

    internal class AiSliceCombiner : suspend (OnDeviceAiStatus, Triple<Map<String, AiResult>, Map<String, String>, String?>, Triple<AiResult?, String, Boolean>) -> IncidentViewModel.AiSlice {
        /**
         * Each triple is unpacked by position (first, second, third), so the seven constructor
         * arguments depend on the order BedsideAiCombiner and RegionalAiCombiner build their
         * triples.
         */
        override suspend fun invoke(
            status: OnDeviceAiStatus,
            bedside: Triple<Map<String, AiResult>, Map<String, String>, String?>,
            regional: Triple<AiResult?, String, Boolean>,
        ): IncidentViewModel.AiSlice = IncidentViewModel.AiSlice(
            status,
            bedside.first,
            bedside.second,
            bedside.third,
            regional.first,
            regional.second,
            regional.third,
        )
    }
