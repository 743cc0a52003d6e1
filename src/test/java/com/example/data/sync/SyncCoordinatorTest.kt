/*
 * Tests SyncCoordinator.synchronize with a real Room-backed repository and a scripted cloud
 * gateway. A run uploads the outbox oldest first, acknowledges each success by revision, downloads
 * cloud records, applies them, and returns a SyncOutcome. The guest scope, blank uids, stale
 * generations and overlapping runs are skipped. Calling invalidateActiveScope during a run
 * discards it before any later step. The fake's hooks run inside its calls, which lets tests
 * invalidate or re-enter the coordinator mid-run.
 */
package com.example.data.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.firebase.CloudSyncGateway
import com.example.data.local.AegisDatabase
import com.example.data.local.LocalPatientRepository
import com.example.data.local.RemotePatientSnapshot
import com.example.domain.data.ScenarioData
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test double of the app's CloudSyncGateway: records calls, fails chosen ids, runs hooks mid-call. */
private class FakeCloud : CloudSyncGateway {
    /**
     * Uploaded ids in call order, including failed uploads.
     */
    val uploads = mutableListOf<String>()
    var downloads = 0
    var failing = setOf<String>()
    var remote: Result<List<RemotePatientSnapshot>> = Result.success(emptyList())
    /**
     * Called inside each upload before its result is chosen, so a test can change coordinator or
     * repository state mid-run.
     */
    var onUpload: suspend (Patient) -> Unit = {}
    var onDownload: () -> Unit = {}

    override suspend fun uploadRecord(uid: String, patient: Patient, revision: String): Result<Unit> {
        uploads += patient.id
        onUpload(patient)
        // Only ids listed in `failing` fail, and each failure message names the id, which the
        // PartialFailure reason then carries.
        return if (patient.id in failing) Result.failure(IllegalStateException("denied ${patient.id}")) else Result.success(Unit)
    }

    override suspend fun downloadRecords(uid: String): Result<List<RemotePatientSnapshot>> {
        downloads++
        onDownload()
        return remote
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AegisDatabase::class.java).build()
    private val repo = LocalPatientRepository(db)
    private val cloud = FakeCloud()
    private val sync = SyncCoordinator(repo, cloud)
    private fun p(id: String) = ScenarioData.bundledPatients[0].copy(id = id, tag = "T-$id")
    private suspend fun pending() = repo.getPendingOutbox(UID).map { it.patient.id }
    /**
     * nowMs values of 1, 2, … make the outbox order match the argument order.
     */
    private suspend fun queue(vararg ids: String) = ids.forEachIndexed { i, id -> repo.savePatientLocally(UID, p(id), nowMs = i + 1L) }

    @After fun close() = db.close()

    /**
     * Both uploads go in outbox order and are acknowledged, and the single downloaded snapshot is
     * applied and counted.
     */
    @Test fun successUploadsAcknowledgesAndAppliesDownloads() = runBlocking {
        queue("a", "b")
        cloud.remote = Result.success(listOf(RemotePatientSnapshot(p("c"), "rev-c", 1)))
        assertEquals(SyncOutcome.Synced(uploadedCount = 2, downloadedCount = 1), sync.synchronize(UID))
        assertEquals(listOf("a", "b"), cloud.uploads)
        assertTrue(pending().isEmpty())
        assertTrue(repo.getMergedPatients(UID).any { it.id == "c" })
    }

    /**
     * invalidateActiveScope returns the new generation, so one less than it is stale. None of the
     * three runs reaches the cloud.
     */
    @Test fun guestOrStaleGenerationIsSkippedWithoutTouchingTheCloud() = runBlocking {
        queue("a")
        assertEquals(SyncOutcome.Skipped, sync.synchronize("guest"))
        assertEquals(SyncOutcome.Skipped, sync.synchronize(" "))
        val old = sync.invalidateActiveScope() - 1
        assertEquals(SyncOutcome.Skipped, sync.synchronize(UID, old))
        assertEquals(0, cloud.uploads.size + cloud.downloads)
    }

    /**
     * Starting with generation 0 lets the run begin. The invalidation inside the first upload
     * stops it before "b" is uploaded and before any download. Even the successful upload of "a"
     * is not acknowledged, so both rows stay pending.
     */
    @Test fun invalidationDuringUploadDiscardsTheRunAndNothingIsAcknowledged() = runBlocking {
        queue("a", "b")
        cloud.onUpload = { sync.invalidateActiveScope() }
        assertEquals(SyncOutcome.Skipped, sync.synchronize(UID, 0L))
        assertEquals(listOf("a"), cloud.uploads)
        assertEquals(0, cloud.downloads)
        assertEquals(listOf("a", "b"), pending())
    }

    /**
     * The invalidation comes after the download returns, so the snapshot is fetched but not
     * applied. The next run without the hook downloads and applies it again.
     */
    @Test fun invalidationDuringDownloadLeavesCloudRecordsUnapplied() = runBlocking {
        cloud.remote = Result.success(listOf(RemotePatientSnapshot(p("c"), "rev-c", 1)))
        cloud.onDownload = { sync.invalidateActiveScope() }
        assertEquals(SyncOutcome.Skipped, sync.synchronize(UID))
        assertTrue(repo.getMergedPatients(UID).none { it.id == "c" })
        // The mutex was released: the next run under the new generation proceeds.
        cloud.onDownload = {}
        assertEquals(SyncOutcome.Synced(0, 1), sync.synchronize(UID))
    }

    /**
     * The nested call, made while the outer run is mid-upload, returns Skipped. The edit saved
     * during the upload gets a new revision, so acknowledging the uploaded revision leaves the AIR
     * version pending. The outer run still counts one upload.
     */
    @Test fun overlappingRunIsSkippedAndANewerLocalEditStaysPending() = runBlocking {
        queue("a")
        var nested: SyncOutcome? = null
        cloud.onUpload = {
            if (cloud.uploads.size == 1) {
                nested = sync.synchronize(UID)
                repo.savePatientLocally(UID, p("a").copy(transport = Transport.AIR))
            }
        }
        assertEquals(SyncOutcome.Synced(1, 0), sync.synchronize(UID))
        assertEquals(SyncOutcome.Skipped, nested)
        assertEquals(listOf(Transport.AIR), repo.getPendingOutbox(UID).map { it.patient.transport })
    }

    /**
     * One failed upload yields PartialFailure with the failure's message, and the run still
     * downloads. Next, "b" uploads successfully but the download fails, which gives Unavailable
     * with the read error while nothing is left pending.
     */
    @Test fun failedUploadGivesPartialFailureAndFailedReadWithNothingPendingIsUnavailable() = runBlocking {
        queue("a", "b", "c")
        cloud.failing = setOf("b")
        assertEquals(SyncOutcome.PartialFailure(uploadedCount = 2, remainingPending = 1, reason = "denied b"), sync.synchronize(UID))
        assertEquals(listOf("b"), pending())
        assertEquals(1, cloud.downloads)
        cloud.failing = emptySet()
        cloud.remote = Result.failure(IllegalStateException("read refused"))
        assertEquals(SyncOutcome.Unavailable("read refused"), sync.synchronize(UID))
        assertTrue(pending().isEmpty())
    }

    private companion object { const val UID = "uid-42" }
}
