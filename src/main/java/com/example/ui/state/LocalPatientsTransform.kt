package com.example.ui.state

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

    internal class LocalPatientsTransform(
        private val model: IncidentViewModel,
    ) : suspend (FlowCollector<Any?>, String) -> Unit {
        /**
         * emitAll forwards every merged-patient value for this scope until that flow completes.
         */
        override suspend fun invoke(collector: FlowCollector<Any?>, scope: String) {
            collector.emitAll(model.localRepository.observeMergedPatients(scope))
        }
    }
