// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, a cloud database
// that cannot be reached here): a small in-memory document store, one per database id for the
// life of the process, so that what is written can be read back within a run.
package com.google.firebase.firestore

import java.util.TreeMap

class FirebaseFirestore private constructor() {

    /** Collection path -> document id -> fields; document ids kept in order. */
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(collectionPath: String, documentId: String): Map<String, Any?>? = synchronized(this) {
        collections[collectionPath]?.get(documentId)
    }

    /** Every document of the collection, ordered by document id. */
    internal fun readAll(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        collections[collectionPath]?.map { (id, fields) -> id to fields }.orEmpty()
    }

    internal fun write(collectionPath: String, documentId: String, fields: Map<String, Any?>) = synchronized(this) {
        collections.getOrPut(collectionPath) { TreeMap() }[documentId] = fields
    }

    /** Replaces the given top-level fields of an existing document; false when there is none. */
    internal fun merge(collectionPath: String, documentId: String, fields: Map<String, Any?>): Boolean =
        synchronized(this) {
            val existing = collections[collectionPath]?.get(documentId) ?: return false
            collections.getValue(collectionPath)[documentId] = existing + fields
            true
        }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        fun getInstance(database: String): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(database) { FirebaseFirestore() }
        }
    }
}
