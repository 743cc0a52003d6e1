// Stand-in for com.google.firebase.ai.FirebaseAI and the Firebase.ai extension (Firebase AI Logic,
// a cloud generative model that cannot be reached here): hands out stand-in GenerativeModels.
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.GenerationConfig

val Firebase.ai: FirebaseAI
    get() = FirebaseAI.instance

class FirebaseAI private constructor() {

    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig)

    internal companion object {
        val instance = FirebaseAI()
    }
}
