/*
 * Watches the device connectivity StateFlow and, through ConnectivityCollector, asks the view
 * model to sync on each offline-to-online change.
 */
package com.example.ui.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.internal.Ref

    internal class ConnectivityWatcher(
        private val deviceConnectivityFlow: StateFlow<Boolean>,
        private val model: IncidentViewModel,
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Seeding with the current value means starting online is not treated as a reconnect;
            // only a later false-then-true change triggers a sync.
            val previouslyConnected = Ref.BooleanRef().apply {
                element = deviceConnectivityFlow.value
            }
            deviceConnectivityFlow.collect(ConnectivityCollector(previouslyConnected, model))
        }
    }
