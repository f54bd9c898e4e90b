/*
 * Maps snake_case JSON keys to nullable fields through Gson; unless null serialization is turned
 * on, Gson leaves null fields out of its output, so options left unset are not sent.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class JsonPayload(
    @SerializedName("language_code") val languageCode: String? = null,
    @SerializedName("from_mobile_app") val fromMobileApp: Boolean? = null,
    @SerializedName("ios_open_ai_ocr_email") val iosOpenAiOcrEmail: String? = null,
    @SerializedName("post_processing_recipients") val postProcessingRecipients: ArrayList<String>? = null,
    @SerializedName("should_send_ios_scheduling_email") val shouldSendIosSchedulingEmail: Boolean? = null,
)
