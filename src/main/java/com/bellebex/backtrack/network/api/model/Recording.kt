/*
 * Holds one recording record that Gson fills from JSON, with each property's @SerializedName
 * giving the snake_case key it reads and writes. Nested objects come in through JsonPayload and
 * JobMetadata, and timestamps stay as unparsed strings.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class Recording(
    @field:SerializedName("created_at") val createdAt: String? = null,
    @field:SerializedName("updated_at") val updatedAt: String? = null,
    @field:SerializedName("id") val id: String? = null,
    @field:SerializedName("type") val type: String? = null,
    @field:SerializedName("title") val title: String? = null,
    @field:SerializedName("text_message") val textMessage: String? = null,
    @field:SerializedName("url") val url: String? = null,
    @field:SerializedName("file_name") val fileName: String? = null,
    @field:SerializedName("content_type") val contentType: String? = null,
    @field:SerializedName("extension") val extension: String? = null,
    @field:SerializedName("size_bytes") val sizeBytes: Int? = null,
    @field:SerializedName("short_id") val shortId: String? = null,
    @field:SerializedName("is_private") val isPrivate: Boolean? = null,
    @field:SerializedName("content_status") val contentStatus: String? = null,
    @field:SerializedName("duration_seconds") val durationSeconds: Int? = null,
    @field:SerializedName("json_payload") val jsonPayload: JsonPayload? = null,
    @field:SerializedName("full_transcript") val fullTranscript: String? = null,
    @field:SerializedName("transcription_status") val transcriptionStatus: String? = null,
    @field:SerializedName("user_id") val userId: String? = null,
    @field:SerializedName("job_id") val jobId: String? = null,
    @field:SerializedName("job_provider") val jobProvider: String? = null,
    @field:SerializedName("job_metadata") val jobMetadata: JobMetadata? = null,
    @field:SerializedName("started_transcoding_at") val startedTranscodingAt: String? = null,
    @field:SerializedName("completed_transcoding_at") val completedTranscodingAt: String? = null,
    @field:SerializedName("team_id") val teamId: String? = null,
    @field:SerializedName("is_deleted") val isDeleted: Boolean? = null,
    @field:SerializedName("was_seen") val wasSeen: Boolean? = null,
    @field:SerializedName("is_local_only") val isLocalOnly: Boolean? = null,
    @field:SerializedName("transcription") val transcription: String? = null,
    @field:SerializedName("summary") val summary: String? = null,
    @field:SerializedName("is_empty") val isEmpty: Boolean? = null,
    @field:SerializedName("has_been_transcripted") val hasBeenTranscripted: Boolean? = null
)
