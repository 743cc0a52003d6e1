package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AegisDatabase_Impl : AegisDatabase() {
  private val _patientCacheDao: Lazy<PatientCacheDao> = lazy {
    PatientCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "dd14055a45aefd9d1d28a5402a754acb", "24ddb7ee3b38e63e82008c0421e9b4bd") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `patient_cache` (`scope` TEXT NOT NULL, `patient_id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `revision` TEXT NOT NULL, `pending` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`scope`, `patient_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patient_cache_scope` ON `patient_cache` (`scope`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patient_cache_scope_pending` ON `patient_cache` (`scope`, `pending`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dd14055a45aefd9d1d28a5402a754acb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `patient_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPatientCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPatientCache.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPatientCache.put("patient_id", TableInfo.Column("patient_id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPatientCache.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatientCache.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPatientCache.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPatientCache.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPatientCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPatientCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPatientCache.add(TableInfo.Index("index_patient_cache_scope", false,
            listOf("scope"), listOf("ASC")))
        _indicesPatientCache.add(TableInfo.Index("index_patient_cache_scope_pending", false,
            listOf("scope", "pending"), listOf("ASC", "ASC")))
        val _infoPatientCache: TableInfo = TableInfo("patient_cache", _columnsPatientCache,
            _foreignKeysPatientCache, _indicesPatientCache)
        val _existingPatientCache: TableInfo = read(connection, "patient_cache")
        if (!_infoPatientCache.equals(_existingPatientCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |patient_cache(com.example.data.local.PatientCacheEntity).
              | Expected:
              |""".trimMargin() + _infoPatientCache + """
              |
              | Found:
              |""".trimMargin() + _existingPatientCache)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "patient_cache")
  }

  public override fun clearAllTables() {
    super.performClear(false, "patient_cache")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PatientCacheDao::class, PatientCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun patientCacheDao(): PatientCacheDao = _patientCacheDao.value
}
