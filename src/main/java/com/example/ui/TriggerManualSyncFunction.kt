/*
 * Exposes the view model's manual sync trigger as a parameterless callback.
 */
package com.example.ui

import com.example.ui.state.IncidentViewModel

internal class TriggerManualSyncFunction(
    private val viewModel: IncidentViewModel
) : Function0<kotlin.Unit> {
    override fun invoke() { viewModel.triggerManualSync() }
}
