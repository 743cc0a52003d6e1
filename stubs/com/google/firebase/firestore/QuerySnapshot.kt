// Stand-in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore): the documents a
// Query read from the in-memory store.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    val documents: List<DocumentSnapshot>,
) {

    val isEmpty: Boolean
        get() = documents.isEmpty()

    fun size(): Int = documents.size
}
