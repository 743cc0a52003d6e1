// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore): equality filters, a limit
// and a start-after cursor over the in-memory store's documents, ordered by document id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val equalities: List<Pair<String, Any?>> = emptyList(),
    private val limit: Long? = null,
    private val startAfterId: String? = null,
) {

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, equalities + (field to value), limit, startAfterId)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, equalities, limit, startAfterId)

    fun startAfter(snapshot: DocumentSnapshot): Query =
        Query(firestore, collectionPath, equalities, limit, snapshot.id)

    fun get(): Task<QuerySnapshot> {
        // A null filter here also matches documents lacking the field, and 1 never equals 1.0,
        // unlike Firestore's query matching.
        val matches = firestore.readAll(collectionPath)
            .filter { (id, fields) ->
                (startAfterId == null || id > startAfterId) &&
                    equalities.all { (field, value) -> fields[field] == value }
            }
            .let { if (limit != null) it.take(limit.toInt()) else it }
            .map { (id, fields) -> DocumentSnapshot(id, fields) }
        return Tasks.forResult(QuerySnapshot(matches))
    }
}
