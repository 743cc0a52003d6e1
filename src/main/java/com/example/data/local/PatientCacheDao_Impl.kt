/*
 * Stores and reads cached patient records in the patient_cache table through Room's
 * connection-level API. Writes go through one insert adapter that binds an entity's six fields in
 * column order. Each read prepares a statement, binds the scope, maps rows back into
 * PatientCacheEntity and closes the statement in a finally block. Suspending calls run through
 * performSuspending, and the observe methods wrap the same queries in createFlow so they run again
 * when patient_cache is written. The pending flag ties the methods together: upserts set it, the
 * pending queries and count read it, and acknowledgeRevision clears it.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
/**
 * Room DAO implementation built around one RoomDatabase, whose connections serve every query and
 * write here.
 */
public class PatientCacheDao_Impl(
  __db: RoomDatabase,
) : PatientCacheDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by both upsert methods, so the SQL text and the binding order
   * live in one place.
   */
  private val __insertAdapterOfPatientCacheEntity: EntityInsertAdapter<PatientCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPatientCacheEntity = object : EntityInsertAdapter<PatientCacheEntity>() {
      // OR REPLACE means a row whose scope and patient_id key already exists is replaced whole,
      // including its revision and pending flag.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `patient_cache` (`scope`,`patient_id`,`payload_json`,`revision`,`pending`,`updated_at`) VALUES (?,?,?,?,?,?)"

      // Indexes are 1-based and must match the column order in the INSERT list above; reordering
      // either side would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: PatientCacheEntity) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.patientId)
        statement.bindText(3, entity.payloadJson)
        statement.bindText(4, entity.revision)
        // SQLite has no boolean type, so pending is stored as 1 or 0; the read paths turn any
        // nonzero value back into true.
        val _tmp: Int = if (entity.pending) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.updatedAt)
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) inside a transaction; flows from
   * createFlow on patient_cache run their queries again after the write.
   */
  public override suspend fun upsert(entity: PatientCacheEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPatientCacheEntity.insert(_connection, entity)
  }

  /**
   * All entities are inserted in one transaction, so a failure partway through leaves none of the
   * batch written; an empty list writes nothing.
   */
  public override suspend fun upsertAll(entities: List<PatientCacheEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPatientCacheEntity.insert(_connection, entities)
  }

  /**
   * Emits a scope's full list, oldest updated_at first, and runs the query again whenever
   * patient_cache changes; each emitted value is the list built below.
   */
  public override fun observeByScope(scope: String): Flow<List<PatientCacheEntity>> {
    val _sql: String = "SELECT * FROM patient_cache WHERE scope = ? ORDER BY updated_at ASC"
    return createFlow(__db, false, arrayOf("patient_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Column positions are looked up by name once per query run, not once per row; a missing
        // column throws instead of reading the wrong field.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patient_id")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PatientCacheEntity> = mutableListOf()
        // Each step moves to one row; a scope with no rows yields an empty list, not null.
        while (_stmt.step()) {
          val _item: PatientCacheEntity
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PatientCacheEntity(_tmpScope,_tmpPatientId,_tmpPayloadJson,_tmpRevision,_tmpPending,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of the observeByScope query, run on a read-only connection without a
   * transaction.
   */
  public override suspend fun getByScope(scope: String): List<PatientCacheEntity> {
    val _sql: String = "SELECT * FROM patient_cache WHERE scope = ? ORDER BY updated_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patient_id")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PatientCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatientCacheEntity
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PatientCacheEntity(_tmpScope,_tmpPatientId,_tmpPayloadJson,_tmpRevision,_tmpPending,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getByScope, limited to rows with pending = 1, which are the rows
   * acknowledgeRevision has not yet cleared.
   */
  public override suspend fun getPendingByScope(scope: String): List<PatientCacheEntity> {
    val _sql: String = "SELECT * FROM patient_cache WHERE scope = ? AND pending = 1 ORDER BY updated_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPatientId: Int = getColumnIndexOrThrow(_stmt, "patient_id")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PatientCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PatientCacheEntity
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPatientId: String
          _tmpPatientId = _stmt.getText(_columnIndexOfPatientId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PatientCacheEntity(_tmpScope,_tmpPatientId,_tmpPayloadJson,_tmpRevision,_tmpPending,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePendingCount(scope: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM patient_cache WHERE scope = ? AND pending = 1"
    return createFlow(__db, false, arrayOf("patient_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, so step succeeds and reads 0; the
        // else branch covers only a statement that yields no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as observePendingCount without the pending filter, so it counts every cached record in
   * the scope.
   */
  public override fun observeRecordCount(scope: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM patient_cache WHERE scope = ?"
    return createFlow(__db, false, arrayOf("patient_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears pending only while the stored revision still equals the given one, and returns how many
   * rows changed. Example: after a newer upsert the row holds r2, so acknowledging r1 matches
   * nothing, returns 0 and leaves the row pending, while acknowledging r2 returns 1.
   */
  public override suspend fun acknowledgeRevision(
    scope: String,
    patientId: String,
    revision: String,
  ): Int {
    val _sql: String = "UPDATE patient_cache SET pending = 0 WHERE scope = ? AND patient_id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, patientId)
        _argIndex = 3
        _stmt.bindText(_argIndex, revision)
        // The update runs on this step; the changed-row count is read right after it on the same
        // connection, so it reflects this statement.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row for the scope inside a write transaction; other scopes are untouched, and an
   * unknown scope deletes nothing without error.
   */
  public override suspend fun deleteByScope(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM patient_cache WHERE scope = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps to String, Boolean or Long, which Room binds without type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
