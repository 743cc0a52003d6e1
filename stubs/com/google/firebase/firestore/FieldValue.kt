// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore): the serverTimestamp()
// sentinel, which the in-memory store replaces by a Timestamp of the write's time.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    private object ServerTimestamp : FieldValue()

    companion object {
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}
