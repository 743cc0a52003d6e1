/*
 * Gathers the patient list, selected id, network mode, connectivity flag and optional signed-in
 * user into one IncidentViewModel.CoreSlice.
 */
package com.example.ui.state

import com.example.domain.model.NetworkMode
import com.example.domain.model.Patient

    internal class CoreSliceCombiner : suspend (List<Patient>, String, NetworkMode, Boolean, AuthUserInfo?) -> IncidentViewModel.CoreSlice {
        /**
         * The five values go to the constructor in parameter order, and a null authUser is passed
         * through unchanged.
         */
        override suspend fun invoke(
            patients: List<Patient>,
            selectedId: String,
            networkMode: NetworkMode,
            hasConnectivity: Boolean,
            authUser: AuthUserInfo?,
        ): IncidentViewModel.CoreSlice = IncidentViewModel.CoreSlice(patients, selectedId, networkMode, hasConnectivity, authUser)
    }
