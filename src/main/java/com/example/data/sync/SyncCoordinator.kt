/*
 * Pushes a user's pending local outbox to the cloud, pulls cloud records into local storage, and
 * reports the result as a SyncOutcome. A mutex allows one synchronize run at a time. A generation
 * counter, checked around each cloud call, makes a run return Skipped once invalidateActiveScope
 * has moved it. Failures do not stop a run; the first error message decides the outcome.
 */
package com.example.data.sync

import com.example.data.firebase.CloudSyncGateway
import com.example.data.local.LocalPatientRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex

class SyncCoordinator(
    private val localRepository: LocalPatientRepository,
    private val cloudGateway: CloudSyncGateway,
) {
    private val syncMutex = Mutex()
    private val activeGeneration = AtomicLong(0)

    /**
     * Any run started with the old value returns Skipped at its next check; the returned value can
     * be passed to a later synchronize.
     */
    fun invalidateActiveScope(): Long = activeGeneration.incrementAndGet()

    /**
     * The default reads the generation when the call starts, so an invalidation during the run is
     * detected.
     */
    suspend fun synchronize(
        uid: String,
        expectedGeneration: Long = activeGeneration.get(),
    ): SyncOutcome {
        if (uid.isBlank() || uid == "guest") return SyncOutcome.Skipped
        // tryLock sits outside the try, so a caller that loses the race returns Skipped without
        // unlocking a mutex it does not hold.
        if (!syncMutex.tryLock()) return SyncOutcome.Skipped

        try {
            if (activeGeneration.get() != expectedGeneration) {
                return SyncOutcome.Skipped
            }

            val pending = localRepository.getPendingOutbox(uid)
            var uploadedCount = 0
            var failureMessage: String? = null

            for (entry in pending) {
                if (activeGeneration.get() != expectedGeneration) return SyncOutcome.Skipped
                val uploadResult = cloudGateway.uploadRecord(
                    uid = uid,
                    patient = entry.patient,
                    revision = entry.revision,
                )
                if (activeGeneration.get() != expectedGeneration) return SyncOutcome.Skipped

                if (uploadResult.isSuccess) {
                    localRepository.acknowledgeSynced(
                        scope = uid,
                        patientId = entry.patient.id,
                        revision = entry.revision,
                    )
                    uploadedCount++
                } else if (failureMessage == null) {
                    failureMessage = uploadResult.exceptionOrNull()?.localizedMessage ?: "Cloud write failed"
                }
            }

            if (activeGeneration.get() != expectedGeneration) return SyncOutcome.Skipped
            val downloadResult = cloudGateway.downloadRecords(uid)
            if (activeGeneration.get() != expectedGeneration) return SyncOutcome.Skipped
            var downloadedCount = 0

            if (downloadResult.isSuccess) {
                val remoteRecords = downloadResult.getOrDefault(emptyList())
                localRepository.applyCloudRecords(uid, remoteRecords)
                downloadedCount = remoteRecords.size
            } else if (failureMessage == null) {
                failureMessage = downloadResult.exceptionOrNull()?.localizedMessage ?: "Cloud read failed"
            }

            val remainingPending = localRepository.getPendingOutbox(uid).size
            return when {
                failureMessage != null -> {
                    // For example, two uploads where one fails and its entry stays pending give
                    // PartialFailure(1, 1, reason); if the outbox is empty despite a failure, the
                    // result is Unavailable.
                    if (remainingPending > 0) {
                        SyncOutcome.PartialFailure(
                            uploadedCount = uploadedCount,
                            remainingPending = remainingPending,
                            reason = failureMessage,
                        )
                    } else {
                        SyncOutcome.Unavailable(failureMessage)
                    }
                }

                else -> SyncOutcome.Synced(
                    uploadedCount = uploadedCount,
                    downloadedCount = downloadedCount,
                )
            }
        } finally {
            syncMutex.unlock()
        }
    }
}
