/*
 * Uploads patient records to a Firestore collection and reads them back for the signed-in user.
 * Each record lives in a document whose ID is built from the owner's uid and the patient ID. Both
 * operations first confirm that the Firebase Auth user matches the uid they were given. An upload
 * reads the existing document to decide between a partial update and a full create that adds
 * ownership fields. A download pages through the owner's documents and rebuilds `Patient` values,
 * dropping any document that fails to parse.
 */
package com.example.data.firebase

import android.content.Context
import com.example.R
import com.example.data.local.RemotePatientSnapshot
import com.example.domain.model.FieldTeam
import com.example.domain.model.Injury
import com.example.domain.model.Patient
import com.example.domain.model.Transport
import com.example.domain.model.Triage
import com.example.domain.model.Vitals
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

/**
 * Patient record sync gateway backed by Firestore.
 */
class FirestoreSyncRepository(
    private val db: FirebaseFirestore,
) : CloudSyncGateway {

    /**
     * Reads the Firestore database ID from a string resource, taking it from the application
     * context rather than the context passed in.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id)),
    )

    /**
     * The thrown exception is caught by each caller's generic `catch`, so a mismatch ends up as
     * `Result.failure`.
     */
    private fun requireUserId(expectedUid: String): String {
        val currentUid = Firebase.auth.currentUser?.uid.orEmpty()
        if (currentUid.isBlank() || currentUid != expectedUid) {
            throw IllegalStateException("Authenticated Google session mismatch for Firestore sync.")
        }
        return currentUid
    }

    private fun recordDocId(uid: String, patientId: String): String {
        // Characters outside letters, digits, underscore and hyphen become underscores, so a uid
        // `a.b/c` becomes `a_b_c`. The two parts are capped at 56 and 64 characters, giving an ID
        // of at most 121 characters.
        val safeUid = uid.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(56)
        val safePatientId = patientId.replace(Regex("[^a-zA-Z0-9_\\-]"), "_").take(64)
        return "${safeUid}_$safePatientId"
    }

    override suspend fun uploadRecord(uid: String, patient: Patient, revision: String): Result<Unit> {
        // The path is built outside the `try` so the error handler can report it.
        val docId = recordDocId(uid, patient.id)
        val path = "$COLLECTION_PATIENT_RECORDS/$docId"

        return try {
            val verifiedUid = requireUserId(uid)
            val docRef = db.collection(COLLECTION_PATIENT_RECORDS).document(docId)
            // This read exists only to choose between `update` and `set` below.
            val existing = docRef.get().await()

            // Values are clamped before writing. For example, age 150 is stored as 130 and GCS 0
            // is stored as 3, so the stored values stay within the ranges that
            // `parseRemoteSnapshot` clamps to on read.
            val payload = buildMap<String, Any?> {
                put("tag", patient.tag.take(16))
                put("team", FieldTeam.fromName(patient.team).displayName)
                put("age", patient.age.coerceIn(0, 130))
                put("weightKg", patient.weightKg.coerceIn(1.0, 300.0))
                put("ambulatory", patient.ambulatory)
                put(
                    "vitals",
                    mapOf(
                        "hr" to patient.vitals.hr.coerceIn(0, 300),
                        "sbp" to patient.vitals.sbp.coerceIn(0, 300),
                        "dbp" to patient.vitals.dbp.coerceIn(0, 200),
                        "spo2" to patient.vitals.spo2.coerceIn(0, 100),
                        "rr" to patient.vitals.rr.coerceIn(0, 120),
                        "gcs" to patient.vitals.gcs.coerceIn(3, 15),
                    ),
                )
                // Only the first six injury codes are kept.
                put("injuries", patient.injuries.map { it.code }.take(6))
                put("allergies", patient.allergies.take(20))
                put("meds", patient.meds.take(20))
                put("symptoms", patient.symptoms.take(1_000))
                put("triage", patient.triage.name)
                put("transport", patient.transport.name)
                // The rationale is a list, so this keeps its first 15 entries, not 15 characters.
                put("rationale", patient.rationale.take(15))
                put("patientCreatedAt", patient.createdAt.coerceAtLeast(0L))
                put("revision", revision.take(64))
                put("updatedAt", FieldValue.serverTimestamp())
            }

            if (existing.exists()) {
                // `update` writes only the payload keys, so `ownerId`, `patientId` and `createdAt`
                // from the original create stay unchanged.
                docRef.update(payload).await()
            } else {
                // New documents also carry ownership and creation fields.
                val createPayload = mutableMapOf<String, Any?>(
                    "ownerId" to verifiedUid,
                    "patientId" to patient.id.take(64),
                    "createdAt" to FieldValue.serverTimestamp(),
                )
                // The payload shares no keys with the creation fields, so merging it in overwrites
                // none of them.
                createPayload.putAll(payload)
                docRef.set(createPayload).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the cancellation being
            // reported as a sync failure.
            throw e
        } catch (e: Exception) {
            // Any other failure is passed to `handleFirestoreError` with the write operation type
            // and the document path, then returned to the caller.
            handleFirestoreError(
                error = e,
                operationType = OperationType.WRITE,
                path = path,
            )
            Result.failure(e)
        }
    }

    override suspend fun downloadRecords(uid: String): Result<List<RemotePatientSnapshot>> {
        return try {
            val verifiedUid = requireUserId(uid)
            val results = mutableListOf<RemotePatientSnapshot>()
            // Holds the last document of the previous page, so the next query resumes after it.
            var cursor: DocumentSnapshot? = null

            while (true) {
                // The query is rebuilt on each pass because `startAfter` returns a new query
                // rather than changing this one.
                var query = db.collection(COLLECTION_PATIENT_RECORDS)
                    .whereEqualTo("ownerId", verifiedUid)
                    .limit(PAGE_SIZE)

                if (cursor != null) {
                    query = query.startAfter(cursor)
                }

                val page = query.get().await()
                // With exactly 100 matching documents, the third page comes back empty and the
                // loop ends here.
                if (page.isEmpty) break

                page.documents.forEach { doc ->
                    parseRemoteSnapshot(doc, verifiedUid)?.let(results::add)
                }

                // A short page means no more documents. With 120 matches, the pages hold 50, 50
                // and 20 documents, and the loop stops after the third.
                if (page.size() < PAGE_SIZE) break
                cursor = page.documents.last()
            }

            Result.success(results)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(
                error = e,
                operationType = OperationType.LIST,
                path = COLLECTION_PATIENT_RECORDS,
            )
            Result.failure(e)
        }
    }

    private fun parseRemoteSnapshot(doc: DocumentSnapshot, expectedUid: String): RemotePatientSnapshot? {
        // `ESTIMATE` returns a local estimate for server timestamps that are still pending instead
        // of null.
        val data = doc.getData(DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) ?: return null
        val ownerId = data["ownerId"] as? String ?: return null
        // This re-checks ownership even though the query already filters on `ownerId`.
        if (ownerId != expectedUid) return null

        val patientId = (data["patientId"] as? String)?.trim().orEmpty()
        val tag = (data["tag"] as? String)?.trim().orEmpty()
        if (patientId.isEmpty() || tag.isEmpty()) return null

        // A missing or non-numeric value for any one of the six vitals discards the whole record.
        val vitalsMap = data["vitals"] as? Map<*, *> ?: return null
        val vitals = Vitals(
            hr = (vitalsMap["hr"] as? Number)?.toInt() ?: return null,
            sbp = (vitalsMap["sbp"] as? Number)?.toInt() ?: return null,
            dbp = (vitalsMap["dbp"] as? Number)?.toInt() ?: return null,
            spo2 = (vitalsMap["spo2"] as? Number)?.toInt() ?: return null,
            rr = (vitalsMap["rr"] as? Number)?.toInt() ?: return null,
            gcs = (vitalsMap["gcs"] as? Number)?.toInt() ?: return null,
        )

        val patient = Patient(
            id = patientId,
            tag = tag,
            team = FieldTeam.fromName(data["team"] as? String).displayName,
            age = ((data["age"] as? Number)?.toInt() ?: return null).coerceIn(0, 130),
            weightKg = ((data["weightKg"] as? Number)?.toDouble() ?: return null).coerceIn(1.0, 300.0),
            ambulatory = data["ambulatory"] as? Boolean ?: false,
            vitals = vitals,
            injuries = (data["injuries"] as? List<*>)?.mapNotNull { Injury.fromCode(it as? String) }.orEmpty(),
            allergies = (data["allergies"] as? List<*>)?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }.orEmpty(),
            meds = (data["meds"] as? List<*>)?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }.orEmpty(),
            symptoms = (data["symptoms"] as? String).orEmpty().take(1_000),
            triage = Triage.fromRaw(data["triage"] as? String),
            transport = Transport.fromRaw(data["transport"] as? String),
            rationale = (data["rationale"] as? List<*>)
                ?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
                .orEmpty(),
            createdAt = (data["patientCreatedAt"] as? Number)?.toLong() ?: 0L,
        )

        // A missing or blank revision is replaced with the fixed marker `cloud-synced`.
        val revision = (data["revision"] as? String)?.takeIf(String::isNotBlank) ?: "cloud-synced"
        // A missing `updatedAt` falls back to the device's current time.
        val updatedAt =
            doc.getTimestamp("updatedAt", DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)?.toDate()?.time
                ?: System.currentTimeMillis()

        return RemotePatientSnapshot(
            patient = patient,
            revision = revision,
            updatedAt = updatedAt,
        )
    }

    companion object {
        const val COLLECTION_PATIENT_RECORDS = "patient_records"
        /**
         * The page size is a `Long` because Firestore's `limit` takes a `Long`.
         */
        private const val PAGE_SIZE = 50L
    }
}
