package com.bellebex.backtrack.repository

import com.bellebex.backtrack.network.api.model.GoogleAuthResponse
import okhttp3.RequestBody

/**
 * [name] is the contact info; it is also sent as the LinkedIn URL when it is one.
 */
data class CreateRecordingParams(
    val token: String,
    val filetype: String,
    val source: String,
    val name: String,
    val base64Image: String
)

data class UploadRecordingParams(
    val signedUrl: String,
    val requestBody: RequestBody,
    val onSuccess: () -> Unit,
    val onFailure: () -> Unit
)

data class GoogleAuthParams(
    val params: HashMap<String, String>,
    val callback: (GoogleAuthResponse?) -> Unit,
    val errorCallback: () -> Unit
)
