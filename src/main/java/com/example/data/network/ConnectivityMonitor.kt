package com.example.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observes network connectivity via [ConnectivityManager].
 *
 * Call [start] to begin observing and [stop] when no longer needed.
 * [isConnected] is a [StateFlow] that any consumer can collect.
 */
class ConnectivityMonitor(context: Context) {

    /**
     * applicationContext is held rather than the passed Context, so this monitor never keeps an
     * Activity alive. A null manager makes every check report false and start() a no-op.
     */
    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager

    /**
     * This runs during construction and reads connectivityManager, so that property must stay
     * declared above this one. Declared below, it would still be null here and the flow would
     * always start as false.
     */
    private val _isConnected = MutableStateFlow(checkCurrentConnectivity())
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _isConnected.value = checkCurrentConnectivity()
        }

        override fun onLost(network: Network) {
            // Re-check the full state rather than assuming false; another
            // network may still be active.
            _isConnected.value = checkCurrentConnectivity()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            // This uses the capabilities of the network named in the callback, not a fresh query
            // of the active network.
            _isConnected.value = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
        }
    }

    /**
     * Begin observing connectivity changes. Calls after a successful
     * registration are no-ops.
     */
    fun start() {
        // Registering the same callback twice is not allowed, so repeat calls stop here.
        if (registered) return
        val cm = connectivityManager ?: return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, callback)
            // The flag is set only after registration succeeds, so a start() that threw can be
            // retried later.
            registered = true
            // Seed the state with whatever is currently true at start time.
            _isConnected.value = checkCurrentConnectivity()
        } catch (e: Exception) {
            // Never crash the app over a connectivity query.
            _isConnected.value = checkCurrentConnectivity()
        }
    }

    /** Stop observing. Safe to call when not started. */
    fun stop() {
        if (!registered) return
        try {
            connectivityManager?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Ignore unregistration failures.
        } finally {
            // The flag is cleared even when unregistration throws, so a later start() registers
            // again instead of returning early.
            registered = false
        }
    }

    /**
     * Re-evaluates the current network state on demand and pushes it through
     * the [isConnected] flow.
     */
    fun refresh(): Boolean {
        val connected = checkCurrentConnectivity()
        _isConnected.value = connected
        return connected
    }

    /**
     * Best-effort synchronous check of whether the active network currently
     * has internet capability, using [NetworkCapabilities].
     */
    private fun checkCurrentConnectivity(): Boolean {
        val cm = connectivityManager ?: return false
        return try {
            // No active network, or no capabilities for it, counts as disconnected rather than
            // unknown.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }
}
