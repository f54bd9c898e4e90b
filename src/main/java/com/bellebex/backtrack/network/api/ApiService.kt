/*
 * Declares the Retrofit endpoints for Google sign-in verification, creating a recording and
 * uploading recording data. uploadRecording takes a full address through @Url, not a path relative
 * to the base URL, and PUTs a raw request body to it.
 */
package com.bellebex.backtrack.network.api

import com.bellebex.backtrack.network.api.model.CreateRecordingResponse
import com.bellebex.backtrack.network.api.model.GoogleAuthResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @Headers("Content-Type: application/json")
    @POST("/api/v1/auth/google/verify")
    suspend fun googleAuth(@Body body: HashMap<String, String?>): Response<GoogleAuthResponse>

    @Headers("Content-Type: application/json")
    @POST("api/v1/recordings/create")
    suspend fun createRecording(
        @Header("Authorization") bearerToken: String,
        @Query("ext") fileExtension: String,
        @Query("type") fileType: String,
        @Query("title") fileTitle: String,
        @Query("is_private") isPrivate: Boolean = false,
        @Query("should_send_ios_scheduling_email") shouldSendIosEmail: Boolean = false,
        @Query("duration_seconds") durationSeconds: Int = 0,
        @Query("from_mobile_app") fromMobileApp: Boolean = true,
        @Query("ios_qr_code_contact_url") iosQrCodeContactUrl: String? = null,
        @Body body: HashMap<String, Any?>
    ): CreateRecordingResponse

    @PUT
    suspend fun uploadRecording(
        @Url url: String,
        @Body body: RequestBody
    ): Response<Void>
}
