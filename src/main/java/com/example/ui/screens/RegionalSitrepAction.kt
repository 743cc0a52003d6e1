/*
 * Exposes the view model's regional sitrep generator as a no-argument callback.
 */
package com.example.ui.screens

import com.example.ui.state.IncidentViewModel

fun regionalSitrepAction(viewModel: IncidentViewModel): () -> Unit {
    // The bound reference captures this particular viewModel instance.
    return viewModel::generateRegionalSitrep
}
