package com.example.ui.state

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

    // Triggers a sync when the device goes from offline to online.
    internal class ConnectivityCollector(
        private val previouslyConnected: Ref.BooleanRef,
        private val model: IncidentViewModel,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(isConnected: Boolean) {
            if (!previouslyConnected.element && isConnected) {
                model.triggerSyncIfEligible()
            }
            // Stored after the check on every value, so only a false-to-true change triggers a
            // sync, not repeated trues.
            previouslyConnected.element = isConnected
        }
    }
