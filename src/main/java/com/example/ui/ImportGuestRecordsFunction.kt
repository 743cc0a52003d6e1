/*
 * Exposes the view model's guest-record import as a parameterless callback.
 */
package com.example.ui

import com.example.ui.state.IncidentViewModel

internal class ImportGuestRecordsFunction(
    private val viewModel: IncidentViewModel
) : Function0<kotlin.Unit> {
    override fun invoke() { viewModel.importGuestRecordsToAccount() }
}
