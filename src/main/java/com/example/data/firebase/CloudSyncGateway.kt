/*
 * Suspend upload and download of patient records keyed by uid, with every outcome wrapped in
 * Result.
 */
package com.example.data.firebase

import com.example.data.local.RemotePatientSnapshot
import com.example.domain.model.Patient

interface CloudSyncGateway {
    suspend fun uploadRecord(uid: String, patient: Patient, revision: String): Result<Unit>
    suspend fun downloadRecords(uid: String): Result<List<RemotePatientSnapshot>>
}
