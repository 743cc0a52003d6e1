/*
 * Passes each selected mode unchanged to the view model wherever a one-argument callback is
 * expected.
 */
package com.example.ui

import com.example.domain.model.NetworkMode
import com.example.ui.state.IncidentViewModel

// Callback wrapper: setNetworkMode(NetworkMode)
internal class SetNetworkModeFunction(
    private val viewModel: IncidentViewModel
) : Function1<NetworkMode, kotlin.Unit> {
    override fun invoke(mode: NetworkMode) { viewModel.setNetworkMode(mode) }
}
