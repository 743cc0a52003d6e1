// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): reads, creates
// and updates one document of the in-memory store; every call returns an already completed Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val id: String,
) {

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(collectionPath, id)))

    /** Replaces the whole document, creating it when missing. */
    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(collectionPath, id, resolve(data))
        return Tasks.forResult(null)
    }

    /** Replaces the given top-level fields; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> {
        // A dotted key is stored as one top-level field, where the SDK updates the nested field it
        // names.
        if (!firestore.merge(collectionPath, id, resolve(data))) {
            return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $collectionPath/$id"))
        }
        return Tasks.forResult(null)
    }

    /** A copy of the fields with each FieldValue.serverTimestamp() replaced by the write's time. */
    private fun resolve(data: Map<String, Any?>): Map<String, Any?> {
        val writeTime = Timestamp(Date())
        // Sentinels inside lists are resolved too, where the SDK rejects FieldValue in arrays.
        fun copy(value: Any?): Any? = when (value) {
            is FieldValue -> writeTime
            is Map<*, *> -> value.entries.associate { (key, nested) -> key to copy(nested) }
            is List<*> -> value.map(::copy)
            else -> value
        }
        return data.mapValues { (_, value) -> copy(value) }
    }
}
