package com.example.ui

import com.example.ui.state.IncidentViewModel

// ── Callback Wrapper Classes ─────────────────────────────────────────
// Each wraps a ViewModel method as a FunctionN callback
internal class ClearNoticeBannerFunction(
    private val viewModel: IncidentViewModel
) : Function0<kotlin.Unit> {
    /**
     * No guard here, so calling with no banner shown still reaches the ViewModel.
     */
    override fun invoke() { viewModel.clearNoticeBanner() }
}
