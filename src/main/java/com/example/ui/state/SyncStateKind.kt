/*
 * Enumerates five sync states: local only, queued, syncing, synced and unavailable.
 */
package com.example.ui.state

enum class SyncStateKind {
    LOCAL_ONLY,
    QUEUED,
    SYNCING,
    SYNCED,
    UNAVAILABLE
}
