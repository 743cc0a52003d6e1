package com.example.data.sync

/**
 * Result of a sync attempt. The sealed shape lets callers react to each case
 * exhaustively without having to parse status strings.
 */
sealed interface SyncOutcome {
    /** Sync was not attempted. */
    data object Skipped : SyncOutcome

    /** Sync completed; [uploadedCount] changes were sent and [downloadedCount]
     *  changes were pulled. */
    data class Synced(
        val uploadedCount: Int,
        val downloadedCount: Int
    ) : SyncOutcome

    /** Sync was attempted but could not be carried out, for the given
     *  [reason]. */
    data class Unavailable(val reason: String) : SyncOutcome

    /**
     * Some but not all pending uploads succeeded; [remainingPending] were not
     * sent.
     */
    data class PartialFailure(
        val uploadedCount: Int,
        val remainingPending: Int,
        val reason: String
    ) : SyncOutcome
}
