/*
 * Declares a Room database with one patient cache table and gives every caller the same instance,
 * built on first request.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PatientCacheEntity::class], version = 1, exportSchema = false)
abstract class AegisDatabase : RoomDatabase() {
    abstract fun patientCacheDao(): PatientCacheDao

    companion object {
        @Volatile
        private var INSTANCE: AegisDatabase? = null

        fun getInstance(context: Context): AegisDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AegisDatabase::class.java,
                    "aegis_triage_local.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
