/*
 * Holds one stream entry of a JSON API response, filled by Gson, which matches each snake_case key
 * named in @SerializedName to its camelCase property; nested objects go to Tags and Disposition.
 * All properties are nullable, so absent keys leave null instead of failing.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor for Gson. Int
 * properties need whole-number values or parsing throws; String ones keep values like duration or
 * sample rate as text for callers to convert.
 */
data class Streams(
    @SerializedName("tags") val tags: Tags? = null,
    @SerializedName("index") val index: Int? = null,
    @SerializedName("profile") val profile: String? = null,
    @SerializedName("bit_rate") val bitRate: String? = null,
    @SerializedName("channels") val channels: Int? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("codec_tag") val codecTag: String? = null,
    @SerializedName("nb_frames") val nbFrames: String? = null,
    @SerializedName("start_pts") val startPts: Int? = null,
    @SerializedName("time_base") val timeBase: String? = null,
    @SerializedName("codec_name") val codecName: String? = null,
    @SerializedName("codec_type") val codecType: String? = null,
    @SerializedName("sample_fmt") val sampleFmt: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("disposition") val disposition: Disposition? = null,
    @SerializedName("duration_ts") val durationTs: Int? = null,
    @SerializedName("sample_rate") val sampleRate: String? = null,
    @SerializedName("max_bit_rate") val maxBitRate: String? = null,
    @SerializedName("r_frame_rate") val rFrameRate: String? = null,
    @SerializedName("avg_frame_rate") val avgFrameRate: String? = null,
    @SerializedName("channel_layout") val channelLayout: String? = null,
    @SerializedName("bits_per_sample") val bitsPerSample: Int? = null,
    @SerializedName("codec_long_name") val codecLongName: String? = null,
    @SerializedName("codec_time_base") val codecTimeBase: String? = null,
    @SerializedName("codec_tag_string") val codecTagString: String? = null
)
