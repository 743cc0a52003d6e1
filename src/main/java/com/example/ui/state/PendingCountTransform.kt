package com.example.ui.state

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

    internal class PendingCountTransform(
        private val model: IncidentViewModel,
    ) : suspend (FlowCollector<Any?>, String) -> Unit {
        /**
         * emitAll forwards every pending count for this scope until that flow completes.
         */
        override suspend fun invoke(collector: FlowCollector<Any?>, scope: String) {
            collector.emitAll(model.localRepository.observePendingCount(scope))
        }
    }
