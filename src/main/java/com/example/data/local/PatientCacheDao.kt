/*
 * Queries the patient cache table, always filtered by scope. Rows are written by upsert, and
 * pending rows come back oldest first. acknowledgeRevision clears the pending flag only while the
 * stored revision still equals the one given, so a row rewritten since then stays pending. The
 * Flow queries emit again as the table changes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PatientCacheDao {
    @Query("SELECT * FROM patient_cache WHERE scope = :scope ORDER BY updated_at DESC")
    fun observeByScope(scope: String): Flow<List<PatientCacheEntity>>

    @Query("SELECT * FROM patient_cache WHERE scope = :scope ORDER BY updated_at DESC")
    suspend fun getByScope(scope: String): List<PatientCacheEntity>

    @Query("SELECT * FROM patient_cache WHERE scope = :scope AND pending = 1 ORDER BY updated_at ASC")
    suspend fun getPendingByScope(scope: String): List<PatientCacheEntity>

    @Query("SELECT COUNT(*) FROM patient_cache WHERE scope = :scope AND pending = 1")
    fun observePendingCount(scope: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM patient_cache WHERE scope = :scope")
    fun observeRecordCount(scope: String): Flow<Int>

    /**
     * REPLACE removes any row with the same scope and patient id and inserts this one, so every
     * column, pending included, is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PatientCacheEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<PatientCacheEntity>)

    /**
     * Returns the number of rows changed; 0 means no row has that key and revision.
     */
    @Query("UPDATE patient_cache SET pending = 0 WHERE scope = :scope AND patient_id = :patientId AND revision = :revision")
    suspend fun acknowledgeRevision(scope: String, patientId: String, revision: String): Int

    @Query("DELETE FROM patient_cache WHERE scope = :scope")
    suspend fun deleteByScope(scope: String)
}
