// Stand-in for com.google.firebase.Timestamp (Firebase Android SDK): a point in time, as the
// Firestore stand-in stores for FieldValue.serverTimestamp().
package com.google.firebase

import java.util.Date

/**
 * Unlike the SDK's Timestamp, equal instants do not compare equal here.
 */
class Timestamp(date: Date) {
    private val millis: Long = date.time

    fun toDate(): Date = Date(millis)
}
