/*
 * Turns navigateTo into a one-argument callback, with the current destination and controller fixed
 * at construction, so only the target varies.
 */
package com.example.ui

import androidx.navigation.NavHostController
import com.example.ui.navigation.AegisDestination

internal class NavigateToDestination3(
    private val currentDestination: AegisDestination,
    private val navController: NavHostController
) : Function1<AegisDestination, kotlin.Unit> {
    override fun invoke(destination: AegisDestination) { navigateTo(currentDestination, navController, destination) }
}
