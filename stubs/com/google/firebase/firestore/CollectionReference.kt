// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore): a collection
// of the in-memory store, queried as a whole or opened by document id.
package com.google.firebase.firestore

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    collectionPath: String,
) : Query(firestore, collectionPath) {

    /**
     * The path is used whole as one document id.
     */
    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, collectionPath, documentPath)
}
