// Stand-in for com.google.firebase.ai.type.GenerationConfig and generationConfig { } (Firebase AI
// Logic): the settings the app gives its model; the stand-in model honours maxOutputTokens.
package com.google.firebase.ai.type

class GenerationConfig internal constructor(
    internal val maxOutputTokens: Int?,
) {

    class Builder {
        @JvmField
        var temperature: Float? = null

        @JvmField
        var maxOutputTokens: Int? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig {
    val builder = GenerationConfig.Builder().apply(init)
    // Temperature is dropped here, while the SDK's config carries it to the model.
    return GenerationConfig(builder.maxOutputTokens)
}
