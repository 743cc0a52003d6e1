/*
 * Writes one error-level log entry, under a fixed tag, naming the kind and path of a failed
 * Firestore operation together with its exception and stack trace.
 */
package com.example.data.firebase

import android.util.Log

private const val TAG = "FirestoreSync"

/** The kind of Firestore operation that failed, named in the log. */
enum class OperationType {
    WRITE,
    LIST,
}

/**
 * Logs a failed Firestore operation with the document or collection path it touched. The caller
 * then returns the same exception as a failure.
 */
fun handleFirestoreError(error: Exception, operationType: OperationType, path: String) {
    Log.e(TAG, "Firestore ${operationType.name} failed at $path", error)
}
