/*
 * Builds the app's object graph and shows the Compose UI. onCreate starts a connectivity monitor,
 * opens the local database, and joins the local repository and a Firestore gateway in a sync
 * coordinator. It then passes them, with an AI orchestrator, to the view model factory. onDestroy
 * stops the monitor.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.example.data.ai.AiOrchestrator
import com.example.data.firebase.CloudSyncGateway
import com.example.data.firebase.FirestoreSyncRepository
import com.example.data.firebase.configureAppCheck
import com.example.data.local.AegisDatabase
import com.example.data.local.LocalPatientRepository
import com.example.data.network.ConnectivityMonitor
import com.example.data.sync.SyncCoordinator
import com.example.ui.AegisTriageApp
import com.example.ui.state.IncidentViewModel
import com.example.ui.theme.AegisTriageTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate because it needs applicationContext.
     */
    private lateinit var connectivityMonitor: ConnectivityMonitor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App Check is set up before any Firebase-backed object below is built.
        configureAppCheck(this, intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0)
        )

        connectivityMonitor = ConnectivityMonitor(applicationContext).also { it.start() }

        val database = AegisDatabase.getInstance(applicationContext)
        val localRepository = LocalPatientRepository(database)
        val cloudGateway: CloudSyncGateway = FirestoreSyncRepository(applicationContext)
        val syncCoordinator = SyncCoordinator(localRepository, cloudGateway)
        val aiOrchestrator = AiOrchestrator()

        // The factory gets the monitor's live StateFlow, so later connectivity changes reach the
        // view model's auto-sync.
        val factory = IncidentViewModel.Factory(
            localRepository, 
            syncCoordinator, 
            aiOrchestrator, 
            connectivityMonitor.isConnected
        )

        // ViewModelProvider keeps one view model per activity across recreation, so the factory
        // and the objects built above are used only when none exists yet.
        val viewModel = ViewModelProvider(this, factory)[IncidentViewModel::class.java]

        setContent {
            AegisTriageTheme {
                AegisTriageApp(viewModel = viewModel)
            }
        }
    }

    override fun onDestroy() {
        // The guard avoids an UninitializedPropertyAccessException if onCreate failed before the
        // monitor was assigned.
        if (::connectivityMonitor.isInitialized) {
            connectivityMonitor.stop()
        }
        super.onDestroy()
    }
}
