/*
 * Gson mapping of the reply to creating a recording. Every field is nullable and defaults to null,
 * and recordingsCount is read as a string.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class CreateRecordingResponse(
    @SerializedName("signedUrl") val signedUrl: String? = null,
    @SerializedName("recording") val recording: Recording? = null,
    @SerializedName("maxLimit") val maxLimit: Int? = null,
    @SerializedName("isPastLimit") val isPastLimit: Boolean? = null,
    @SerializedName("recordingsCount") val recordingsCount: String? = null
)
