/*
 * Reports on-device AI as unsupported and returns null for every prompt.
 */
package com.example.data.ai

import com.example.domain.model.OnDeviceAiStatus

class AndroidOnDeviceProbe : OnDeviceAiGateway {
    override suspend fun checkAvailability(): OnDeviceAiStatus {
        return OnDeviceAiStatus.UNSUPPORTED
    }

    override suspend fun generateText(prompt: String): String? {
        return null
    }
}
