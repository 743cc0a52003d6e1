/*
 * Contract for checking and using on-device text generation.
 */
package com.example.data.ai

import com.example.domain.model.OnDeviceAiStatus

interface OnDeviceAiGateway {
    suspend fun checkAvailability(): OnDeviceAiStatus

    suspend fun generateText(prompt: String): String?
}
