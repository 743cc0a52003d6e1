/*
 * Checks that IncidentViewModel sends AI requests to the cloud gateway as soon as ONLINE_UPLINK is
 * set, before anything collects its UI state. It also checks that answers arriving after sign-out
 * leave no sitrep or bedside output behind. The view model runs over an in-memory Room database
 * and a cloud AI double that records each prompt and then suspends. Its other gateways are an
 * on-device one that reports UNSUPPORTED and a sync one that always succeeds. awaitState drives
 * Robolectric's main looper until the state matches, so each assertion reads a settled state.
 */
package com.example.ui.state

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.ai.AiOrchestrator
import com.example.data.ai.CloudAiGateway
import com.example.data.ai.OnDeviceAiGateway
import com.example.data.firebase.CloudSyncGateway
import com.example.data.local.AegisDatabase
import com.example.data.local.LocalPatientRepository
import com.example.data.local.RemotePatientSnapshot
import com.example.data.sync.SyncCoordinator
import com.example.domain.model.NetworkMode
import com.example.domain.model.OnDeviceAiStatus
import com.example.domain.model.Patient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model over Room, with test doubles of the cloud gateways whose AI answer is held back. */
@RunWith(RobolectricTestRunner::class)
class IncidentViewModelTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AegisDatabase::class.java).build()
    private val repo = LocalPatientRepository(db)
    /**
     * One deferred is shared by every cloudAi call, so a single complete() releases the sitrep and
     * the bedside request together.
     */
    private val reply = CompletableDeferred<String>()
    /**
     * Filled before the call suspends, so its size counts requests that have started even while
     * none has returned.
     */
    private val prompts = mutableListOf<String>()
    private val cloudAi = object : CloudAiGateway {
        override suspend fun generateText(prompt: String): String {
            prompts += prompt
            return reply.await()
        }
    }
    private val device = object : OnDeviceAiGateway {
        override suspend fun checkAvailability() = OnDeviceAiStatus.UNSUPPORTED
        override suspend fun generateText(prompt: String): String? = null
    }
    private val cloudSync = object : CloudSyncGateway {
        override suspend fun uploadRecord(uid: String, patient: Patient, revision: String) = Result.success(Unit)
        override suspend fun downloadRecords(uid: String) = Result.success(emptyList<RemotePatientSnapshot>())
    }
    private val vm = IncidentViewModel(repo, SyncCoordinator(repo, cloudSync), AiOrchestrator(cloudAi, device), MutableStateFlow(true))

    @After fun close() {
        // Stops the view model's coroutines before the in-memory database is closed.
        vm.viewModelScope.cancel()
        db.close()
    }

    /** Lets Room's background emissions reach the main thread until [done] holds. */
    private fun awaitState(done: (IncidentUiState) -> Boolean): IncidentUiState {
        // 500 rounds with a 10 ms sleep each allow about five seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.uiState.value.let { if (done(it)) return it }
            Thread.sleep(10)
        }
        error("UI state never settled: ${vm.uiState.value}")
    }

    @Test fun aiRunsUseLiveConnectivityAndAreDroppedOnceTheAccountSignsOut() {
        vm.onAuthStateChanged("uid-a", "a@example.org")
        vm.setNetworkMode(NetworkMode.ONLINE_UPLINK)
        // The device is connected, though nothing has collected the UI state yet.
        vm.generateRegionalSitrep()
        // One prompt means the sitrep request went out while nothing collected uiState yet.
        assertEquals(1, prompts.size)

        // awaitState's idling runs this collector on the main looper.
        val subscriber = CoroutineScope(Dispatchers.Main).launch { vm.uiState.collect {} }
        val online = awaitState { it.networkMode == NetworkMode.ONLINE_UPLINK }
        // Throws if the settled state holds no patients.
        vm.runBedsideAssessment(online.patients[0].id)
        assertEquals(2, prompts.size)

        // Signed out while both answers for uid-a are still on their way.
        vm.onAuthStateChanged(null, null)
        // Completed only after sign-out, so both calls get their answer once uid-a is gone.
        reply.complete("Answer for uid-a")
        // Waiting for both busy flags to clear shows that the late answers were handled, not still
        // pending.
        val state = awaitState {
            it.networkMode == NetworkMode.ONLINE_UPLINK && it.authUser == null &&
                !it.regionalSitrepBusy && it.bedsideAiBusyPatientId == null
        }
        assertNull(state.regionalSitrepResult)
        assertNull(state.regionalSitrepStreamingText)
        assertTrue(state.bedsideAiResults.isEmpty())
        assertTrue(state.bedsideAiStreamingText.isEmpty())
        // Needed because close() cancels only viewModelScope, and this collector runs outside it.
        subscriber.cancel()
    }
}
