// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): one document of
// the in-memory store as read, or a missing one. Server timestamps are resolved when written, so
// ESTIMATE reads them as stored.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(
    val id: String,
    private val fields: Map<String, Any?>?,
) {

    enum class ServerTimestampBehavior { ESTIMATE }

    fun exists(): Boolean = fields != null

    fun getData(serverTimestampBehavior: ServerTimestampBehavior): Map<String, Any?>? = fields

    /**
     * A non-Timestamp value gives null here, while the SDK throws.
     */
    fun getTimestamp(field: String, serverTimestampBehavior: ServerTimestampBehavior): Timestamp? =
        fields?.get(field) as? Timestamp
}
