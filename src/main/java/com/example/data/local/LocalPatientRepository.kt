/*
 * Keeps a Room-backed cache of patients split by a scope string: local saves are marked pending,
 * and cloud snapshots are stored as already synced. Reads decode each row's JSON and lay it over
 * the bundled scenario patients by id. Sync runs savePatientLocally, then getPendingOutbox, then
 * acknowledgeSynced with the revision. On sign-in, guest rows move to the account scope in one
 * transaction.
 */
package com.example.data.local

import androidx.room.withTransaction
import com.example.domain.data.ScenarioData
import com.example.domain.model.Patient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

class LocalPatientRepository(private val database: AegisDatabase) {
    private val dao = database.patientCacheDao()

    /**
     * Re-merges on every emission, so bundled patients appear even when the scope has no cached
     * rows.
     */
    fun observeMergedPatients(scope: String): Flow<List<Patient>> {
        return dao.observeByScope(scope).map { rows ->
            mergeWithScenario(rows)
        }
    }

    fun observePendingCount(scope: String): Flow<Int> = dao.observePendingCount(scope)

    fun observeStoredRecordCount(scope: String): Flow<Int> = dao.observeRecordCount(scope)

    suspend fun getMergedPatients(scope: String): List<Patient> {
        return mergeWithScenario(dao.getByScope(scope))
    }

    suspend fun savePatientLocally(scope: String, patient: Patient, nowMs: Long = System.currentTimeMillis()): String {
        // A fresh random revision marks this exact edit and is returned so only this version gets
        // acknowledged.
        val revision = "rev-${UUID.randomUUID()}"
        val entity = PatientCacheEntity(
            scope = scope,
            patientId = patient.id,
            payloadJson = PatientJsonCodec.encode(patient),
            revision = revision,
            pending = true,
            updatedAt = nowMs
        )
        database.withTransaction {
            dao.upsert(entity)
        }
        return revision
    }

    suspend fun getPendingOutbox(scope: String): List<PendingOutboxRecord> {
        // Rows whose payload fails to decode are dropped here but stay pending in the cache.
        return dao.getPendingByScope(scope).mapNotNull { row ->
            val patient = PatientJsonCodec.decodeOrNull(row.payloadJson) ?: return@mapNotNull null
            PendingOutboxRecord(
                scope = row.scope,
                patient = patient,
                revision = row.revision,
                updatedAt = row.updatedAt
            )
        }
    }

    suspend fun acknowledgeSynced(scope: String, patientId: String, revision: String): Boolean {
        // Set inside the transaction block; true means the DAO reported at least one changed row.
        var updated = 0
        database.withTransaction {
            updated = dao.acknowledgeRevision(scope, patientId, revision)
        }
        return updated > 0
    }

    suspend fun importGuestRecordsToAccount(accountUid: String, nowMs: Long = System.currentTimeMillis()): Int {
        // Rejects the guest scope, since its rows would be upserted into guest and then deleted.
        require(accountUid.isNotBlank() && accountUid != GUEST_SCOPE) { "Account UID must be a valid authenticated user ID." }
        var importedCount = 0
        database.withTransaction {
            val guestRows = dao.getByScope(GUEST_SCOPE)
            val importable = guestRows.mapNotNull { row ->
                val patient = PatientJsonCodec.decodeOrNull(row.payloadJson) ?: return@mapNotNull null
                PatientCacheEntity(
                    scope = accountUid,
                    patientId = patient.id,
                    payloadJson = PatientJsonCodec.encode(patient),
                    revision = "rev-${UUID.randomUUID()}",
                    pending = true,
                    updatedAt = nowMs
                )
            }
            if (importable.isNotEmpty()) {
                dao.upsertAll(importable)
            }
            // Runs even when nothing decoded, so bad guest rows are discarded; 3 guest rows with
            // one bad payload give a count of 2.
            dao.deleteByScope(GUEST_SCOPE)
            importedCount = importable.size
        }
        return importedCount
    }

    suspend fun applyCloudRecords(accountUid: String, remoteRecords: List<RemotePatientSnapshot>) {
        // An empty list returns without opening a transaction.
        if (remoteRecords.isEmpty()) return
        database.withTransaction {
            // Remote snapshots never overwrite records that still have unsynced local edits.
            val pendingIds = dao.getPendingByScope(accountUid).map { it.patientId }.toSet()
            val mapped = remoteRecords
                .filter { it.patient.id !in pendingIds }
                .map { snapshot ->
                    PatientCacheEntity(
                        scope = accountUid,
                        patientId = snapshot.patient.id,
                        payloadJson = PatientJsonCodec.encode(snapshot.patient),
                        revision = snapshot.revision,
                        pending = false,
                        updatedAt = snapshot.updatedAt
                    )
                }
            if (mapped.isNotEmpty()) {
                dao.upsertAll(mapped)
            }
        }
    }

    fun mergeWithScenario(rows: List<PatientCacheEntity>): List<Patient> {
        // Bundled patients go in first, and a cached row with the same id replaces its entry, so
        // bundled A and B plus cached A' give A' and B.
        val merged = LinkedHashMap<String, Patient>()
        ScenarioData.bundledPatients.forEach { patient ->
            merged[patient.id] = patient
        }
        rows.forEach { row ->
            val decoded = PatientJsonCodec.decodeOrNull(row.payloadJson) ?: return@forEach
            merged[decoded.id] = decoded
        }
        // sortedBy is stable, so equal createdAt values keep map order.
        return merged.values.sortedBy { it.createdAt }
    }

    companion object {
        const val GUEST_SCOPE = "guest"
    }
}
