/*
 * Room entity for one cached patient row; scope and patient_id together form the primary key, so a
 * patient_id can appear once per scope.
 */
package com.example.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "patient_cache", primaryKeys = ["scope", "patient_id"])
data class PatientCacheEntity(
    @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "patient_id") val patientId: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "revision") val revision: String,
    @ColumnInfo(name = "pending") val pending: Boolean,
    @ColumnInfo(name = "updated_at") val updatedAt: Long
)
