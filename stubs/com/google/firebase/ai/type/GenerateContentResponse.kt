// Stand-in for com.google.firebase.ai.type.GenerateContentResponse (Firebase AI Logic): one reply,
// or one streamed piece of it, from the stand-in GenerativeModel.
package com.google.firebase.ai.type

class GenerateContentResponse internal constructor(
    val text: String?,
)
