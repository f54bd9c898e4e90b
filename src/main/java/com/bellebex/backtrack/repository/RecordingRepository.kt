/*
 * Coordinates recordings across a REST API, an Apollo GraphQL query and a local database.
 * createRecording and uploadRecording call the REST service, report any failure to Sentry and
 * rethrow it. getUserRecordings reads one page from GraphQL and caches it locally as UPLOADED; if
 * that fails it falls back to the local rows. Database writes run on their own IO coroutines and
 * are not awaited, so when a write method returns the write may not have finished. Database reads
 * launch a coroutine and then join it before returning.
 */
package com.bellebex.backtrack.repository

import com.bellebex.backtrack.apollo.UserRecordingsQuery
import com.bellebex.backtrack.app.BacktrackApp
import com.bellebex.backtrack.network.api.model.CreateRecordingResponse
import com.bellebex.backtrack.network.apollo.apolloClient
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.storage.recording.getDatabase
import com.bellebex.backtrack.ui.model.Recording
import com.bellebex.backtrack.ui.util.isValidLinkedInUrl
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecordingRepository {
    suspend fun createRecording(createRecordingParams: CreateRecordingParams): CreateRecordingResponse {
        try {
            val request = HashMap<String, Any?>()
            // The data-URI prefix is added here, so base64Image must be raw base64 with no prefix
            // of its own.
            request["thumbnail_payload"] = "data:image/jpeg;base64," + createRecordingParams.base64Image
            // The name is also sent as the contact URL, but only when it passes
            // isValidLinkedInUrl; otherwise that field is null.
            return BacktrackApp.apiService.createRecording(
                bearerToken = "Bearer ${createRecordingParams.token}",
                fileExtension = createRecordingParams.filetype,
                fileType = createRecordingParams.source,
                fileTitle = createRecordingParams.name,
                iosQrCodeContactUrl = if (createRecordingParams.name.isValidLinkedInUrl()) createRecordingParams.name else null,
                body = request
            )
        } catch (exception: Exception) {
            // Any failure is reported to Sentry with the exception message attached, then rethrown
            // so the caller still sees the error.
            val sentryEvent = SentryEvent()
            val message = Message()
            message.message = "Failed to create recording"
            sentryEvent.message = message
            exception.message?.let { sentryEvent.setExtra("error", it) }
            Sentry.captureEvent(sentryEvent)
            throw exception
        }
    }

    suspend fun uploadRecording(uploadRecordingParams: UploadRecordingParams) {
        try {
            val uploadResponse = BacktrackApp.apiService.uploadRecording(
                url = uploadRecordingParams.signedUrl,
                body = uploadRecordingParams.requestBody
            )
            // Only a code of exactly 200 counts as success; any other code, including other 2xx
            // codes, goes to the failure branch.
            when (uploadResponse.code()) {
                200 -> {
                    uploadRecordingParams.onSuccess.invoke()
                }
                else -> {
                    // onFailure runs before the Sentry report is built, so the caller is notified
                    // even if reporting takes time.
                    uploadRecordingParams.onFailure.invoke()
                    val sentryEvent = SentryEvent()
                    val message = Message()
                    message.message = "Failed to upload recording"
                    sentryEvent.message = message
                    // The string template turns a null body into the text "null".
                    sentryEvent.setExtra("response", "${uploadResponse.body()}")
                    Sentry.captureEvent(sentryEvent)
                }
            }
        } catch (exception: Exception) {
            // Exceptions skip onFailure and are rethrown instead; an exception thrown by either
            // callback is also caught here.
            val sentryEvent = SentryEvent()
            val message = Message()
            message.message = "Failed to upload recording"
            sentryEvent.message = message
            exception.message?.let { sentryEvent.setExtra("error", it) }
            Sentry.captureEvent(sentryEvent)
            throw exception
        }

    }

    suspend fun getUserRecordings(userId: String, limit: Int, offset: Int): Result<List<Recording>> {
        try {
            val result = mutableListOf<Recording>()
            val recordings = apolloClient
                .query(UserRecordingsQuery(user_id = userId, limit = limit, offset = offset))
                .execute()
            // Only the first user in the response is used. If that list is empty, first() throws
            // and control goes to the local fallback. A null anywhere else in the chain gives an
            // empty list.
            val recordingList = recordings.data?.user?.first()?.recordings?.map {
                // These casts throw if the payload is not a HashMap, or if id, title, created_at
                // or the thumbnail URL is missing. That also leads to the fallback. The name and
                // company fields are optional.
                val jsonPayloadMap = it.json_payload as HashMap<*, *>
                Recording(
                    id = it.id as String,
                    title = it.title as String,
                    firstName = jsonPayloadMap["ios_open_ai_ocr_first_name"] as? String,
                    lastName = jsonPayloadMap["ios_open_ai_ocr_last_name"] as? String,
                    company = jsonPayloadMap["ios_open_ai_ocr_company_name"] as? String,
                    createdAt = it.created_at as String,
                    thumbnailUrl = jsonPayloadMap["ios_thumbnail_url"] as String,
                    shortId = it.short_id
                )
            } ?: emptyList()
            // Failed local recordings are added only to the first page, so they appear once and
            // not on every page. For example, offset 0 with limit 20 and 2 failed rows gives up to
            // 22 items.
            if (offset == 0) {
                val failedRecordings = getFailedRecordings()
                if (failedRecordings.isNotEmpty()) {
                    result.addAll(failedRecordings)
                }
            }
            result.addAll(recordingList)
            // Only the rows fetched from the server are cached. They are written without waiting,
            // so the returned list does not depend on the write.
            insertRecordings(recordingList)
            return Result.success(result)
        } catch (exception: Exception) {
            // The error is recorded but not rethrown, so execution continues to the local fallback
            // below.
            val sentryEvent = SentryEvent()
            val message = Message()
            message.message = "Failed to get user recordings"
            sentryEvent.message = message
            exception.message?.let { sentryEvent.setExtra("error", it) }
            Sentry.captureEvent(sentryEvent)
        }

        // Fall back to the locally stored recordings
        return try {
            // The fallback ignores limit and offset. It returns every failed row followed by every
            // uploaded row, and fails only if a database read throws.
            val failedRecordings = getFailedRecordings()
            val uploadedRecordings = getUploadedRecordings()
            val recordings = failedRecordings + uploadedRecordings
            Result.success(recordings)
        } catch (exception: Exception) {
            Result.failure(exception)
        }

    }

    /**
     * Converts the server rows into storage entities, always with state UPLOADED.
     */
    private fun insertRecordings(recordings: List<Recording>) {
        val list = recordings.map {
            com.bellebex.backtrack.storage.recording.Recording(
                id = it.id,
                title = it.title,
                firstName = it.firstName,
                lastName = it.lastName,
                company = it.company,
                createdAt = it.createdAt,
                thumbnailUrl = it.thumbnailUrl,
                shortId = it.shortId,
                state = State.UPLOADED
            )
        }
        // The scope is not tied to the caller. The method returns before the insert runs, and an
        // insert error does not reach the caller.
        CoroutineScope(Dispatchers.IO).launch {
            getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().insertRecordings(
                list
            )
        }
    }

    /**
     * The caller supplies the full storage entity, including its state.
     */
    fun insertRecording(recording: com.bellebex.backtrack.storage.recording.Recording) {
        CoroutineScope(Dispatchers.IO).launch {
            getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().insertRecordings(
                listOf(recording)
            )
        }
    }

    suspend fun getAllRecordings(): List<Recording> {
        return getRecordingsByState()
    }

    suspend fun getFailedRecordings(): List<Recording> {
        return getRecordingsByState(State.FAILED)
    }

    suspend fun getUploadedRecordings(): List<Recording> {
        return getRecordingsByState(State.UPLOADED)
    }

    /**
     * A null state selects every row. NEW uses the same query as FAILED.
     */
    private suspend fun getRecordingsByState(state: State? = null): List<Recording> {
        val all = mutableListOf<Recording>()
        // The read runs in a separate IO job that the caller's cancellation does not cancel.
        // Cancelling the caller only interrupts the join.
        val job = CoroutineScope(Dispatchers.IO).launch {
            val database = getDatabase(BacktrackApp.instance.applicationContext)
            val result = when (state) {
                State.FAILED, State.NEW -> {
                    database.getRecordingsDao().getFailedRecordings()
                }
                State.UPLOADED -> {
                    database.getRecordingsDao().getUploadedRecordings()
                }
                else -> database.getRecordingsDao().getAllRecordings()
            }
            all.addAll(result.map { item ->
                Recording(
                    id = item.id,
                    title = item.title,
                    firstName = item.firstName,
                    lastName = item.lastName,
                    company = item.company,
                    createdAt = item.createdAt,
                    thumbnailUrl = item.thumbnailUrl,
                    shortId = item.shortId,
                    state = item.state
                )
            })
        }
        // all is filled only inside the job, so it is returned only after join completes.
        job.join()
        return all
    }

    fun updateRecordingState(recordingId: String, state: State) {
        // The state is stored by its enum name, so renaming a State constant changes the value
        // written.
        CoroutineScope(Dispatchers.IO).launch {
            getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().updateRecordingState(
                recordingId, state.name
            )
        }
    }

    fun updateRecordingShortId(recordingId: String, shortId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().updateRecordingShortId(
                recordingId, shortId
            )
        }
    }

    /**
     * The delete is not awaited, so a read made straight after may still see the row.
     */
    fun deleteRecording(recordingId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().deleteRecording(recordingId)
        }
    }

    suspend fun getFailedUploadCount(): Int {
        var failedCount = 0
        // The count is the size of the whole loaded failed list, so it matches the rows
        // getFailedRecordings would return at that moment.
        val job = CoroutineScope(Dispatchers.IO).launch {
            failedCount =
                getDatabase(BacktrackApp.instance.applicationContext).getRecordingsDao().getFailedRecordings().size
        }
        job.join()
        return failedCount
    }
}
