/*
 * Gathers stored, pending and guest counts with the sync state and its detail text into one
 * IncidentViewModel.StorageSlice, keeping the parameter order.
 */
package com.example.ui.state

    internal class StorageSliceCombiner : suspend (Int, Int, Int, SyncStateKind, String) -> IncidentViewModel.StorageSlice {
        override suspend fun invoke(
            stored: Int,
            pending: Int,
            guest: Int,
            syncState: SyncStateKind,
            syncDetail: String,
        ): IncidentViewModel.StorageSlice = IncidentViewModel.StorageSlice(stored, pending, guest, syncState, syncDetail)
    }
