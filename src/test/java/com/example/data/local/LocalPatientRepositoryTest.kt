/*
 * Runs LocalPatientRepository against a real in-memory Room database. Each save stores a row under
 * a scope (the guest scope or an account uid) with a new revision, and queues it as pending. An
 * acknowledgement clears pending only when the revision matches. Guest import moves rows into an
 * account and re-queues them, cloud snapshots overwrite only rows that are not pending, and stored
 * rows are merged over the bundled drill scenario. Malformed rows are inserted straight through
 * the DAO to show how undecodable JSON is treated.
 */
package com.example.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.domain.data.ScenarioData
import com.example.domain.model.Transport
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocalPatientRepository against the real Room database (AegisDatabase_Impl, PatientCacheDao_Impl). */
@RunWith(RobolectricTestRunner::class)
class LocalPatientRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AegisDatabase::class.java).build()
    private val repo = LocalPatientRepository(db)
    private val drill = ScenarioData.bundledPatients[1]
    /**
     * Copies the drill patient under a new id and tag, so the rows do not clash with bundled ids
     * unless a test means them to.
     */
    private fun p(id: String) = drill.copy(id = id, tag = "T-$id")
    /**
     * A row with unparsable JSON that is flagged pending by its `true` argument; it is written
     * through the DAO to bypass the repository's encoder.
     */
    private fun bad(scope: String, id: String) = PatientCacheEntity(scope, id, "{not json", "rev-x", true, 0)

    @After fun close() = db.close()

    /**
     * Every save returns a distinct revision. The outbox is ordered by nowMs, not by insertion, so
     * "b" saved at 10 comes before "a" saved at 20.
     */
    @Test fun scopesAreSeparateAndEverySaveQueuesANewRevision() = runBlocking {
        val r1 = repo.savePatientLocally("guest", p("a"), nowMs = 20)
        val r2 = repo.savePatientLocally("guest", p("b"), nowMs = 10)
        val r3 = repo.savePatientLocally("uid-1", p("a"), nowMs = 30)
        assertEquals(3, setOf(r1, r2, r3).size)
        // Oldest first, only the scope's own rows; the same id keeps one row in each scope.
        assertEquals(listOf("b" to r2, "a" to r1), repo.getPendingOutbox("guest").map { it.patient.id to it.revision })
        assertEquals(listOf(r3), repo.getPendingOutbox("uid-1").map { it.revision })
        // An undecodable row is left out of the outbox but still counts as pending.
        db.patientCacheDao().upsert(bad("uid-1", "z"))
        assertEquals(1, repo.getPendingOutbox("uid-1").size)
        // The pending count of 2 includes the undecodable row, while the outbox returns only the
        // one row it can decode.
        assertEquals(2, repo.observePendingCount("uid-1").first())
        assertEquals(2, repo.observeStoredRecordCount("guest").first())
    }

    /**
     * acknowledgeSynced returns false, and keeps the row pending, when the revision is not the
     * stored one or the scope is wrong.
     */
    @Test fun acknowledgeClearsPendingOnlyForTheStoredRevision() = runBlocking {
        val sent = repo.savePatientLocally("uid-1", p("a"))
        val newer = repo.savePatientLocally("uid-1", p("a").copy(transport = Transport.AIR))
        // The upload of the older revision finished after a newer local edit: it stays pending.
        assertFalse(repo.acknowledgeSynced("uid-1", "a", sent))
        assertEquals(listOf(newer), repo.getPendingOutbox("uid-1").map { it.revision })
        assertFalse(repo.acknowledgeSynced("guest", "a", newer))
        assertTrue(repo.acknowledgeSynced("uid-1", "a", newer))
        assertTrue(repo.getPendingOutbox("uid-1").isEmpty())
        // A later save queues the record again.
        repo.savePatientLocally("uid-1", p("a"))
        assertEquals(1, repo.getPendingOutbox("uid-1").size)
    }

    /**
     * Import returns the number of guest rows moved and empties the guest scope. The moved rows
     * get new revisions and stay pending. The account's acknowledged row "c" counts as stored but
     * not as pending. A blank uid or the guest scope itself is rejected with
     * IllegalArgumentException.
     */
    @Test fun importMovesGuestRecordsToTheAccountAsPending() = runBlocking {
        val guestRev = repo.savePatientLocally("guest", p("a"))
        repo.savePatientLocally("guest", p("b"))
        val own = repo.savePatientLocally("uid-1", p("c"))
        repo.acknowledgeSynced("uid-1", "c", own)
        assertEquals(2, repo.importGuestRecordsToAccount("uid-1"))
        assertEquals(0, repo.observeStoredRecordCount("guest").first())
        val outbox = repo.getPendingOutbox("uid-1")
        assertEquals(setOf("a", "b"), outbox.map { it.patient.id }.toSet())
        assertNotEquals(guestRev, outbox.first { it.patient.id == "a" }.revision)
        assertEquals(3, repo.observeStoredRecordCount("uid-1").first())
        for (uid in listOf("", "guest")) {
            assertTrue(runCatching { repo.importGuestRecordsToAccount(uid) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    /**
     * The acknowledged "a" takes the cloud's AIR version, and "c" is added. The pending "b" keeps
     * its local GROUND edit and its local revision. Applied cloud rows do not join the outbox, and
     * they are stored only under the given uid.
     */
    @Test fun cloudRecordsReplaceSyncedRowsButNeverPendingOnes() = runBlocking {
        val synced = repo.savePatientLocally("uid-1", p("a"))
        repo.acknowledgeSynced("uid-1", "a", synced)
        val local = repo.savePatientLocally("uid-1", p("b").copy(transport = Transport.GROUND))
        repo.applyCloudRecords("uid-1", listOf(
            RemotePatientSnapshot(p("a").copy(transport = Transport.AIR), "rev-cloud-a", 5),
            RemotePatientSnapshot(p("b").copy(transport = Transport.AIR), "rev-cloud-b", 5),
            RemotePatientSnapshot(p("c"), "rev-cloud-c", 5),
        ))
        val byId = repo.getMergedPatients("uid-1").associateBy { it.id }
        assertEquals(Transport.AIR, byId.getValue("a").transport)
        assertEquals(Transport.GROUND, byId.getValue("b").transport)
        assertTrue("c" in byId)
        assertEquals(listOf("b" to local), repo.getPendingOutbox("uid-1").map { it.patient.id to it.revision })
        assertTrue(repo.getMergedPatients("guest").none { it.id == "c" })
    }

    /**
     * Stored rows replace bundled rows with the same id, and new ids are added. The result is
     * sorted by ascending createdAt, so "new", set one past the largest bundled createdAt, comes
     * last.
     */
    @Test fun storedRecordsMergeWithTheDrillScenario() = runBlocking {
        val bundled = ScenarioData.bundledPatients
        repo.savePatientLocally("guest", drill.copy(transport = Transport.TREATED_ON_SITE))
        repo.savePatientLocally("guest", p("new").copy(createdAt = bundled.maxOf { it.createdAt } + 1))
        db.patientCacheDao().upsert(bad("guest", bundled[0].id))
        val merged = repo.observeMergedPatients("guest").first()
        assertEquals(bundled.size + 1, merged.size)
        assertEquals(Transport.TREATED_ON_SITE, merged.single { it.id == drill.id }.transport)
        // The undecodable row leaves the bundled version showing.
        assertEquals(bundled[0], merged.single { it.id == bundled[0].id })
        assertEquals("new", merged.last().id)
        assertEquals(merged.sortedBy { it.createdAt }, merged)
    }
}
