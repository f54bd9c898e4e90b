/*
 * Maps a JSON object of twelve integer flags onto nullable properties through Gson, renaming the
 * snake_case keys to camelCase. Every field defaults to null, so a key missing from the JSON stays
 * null and does not become zero.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class Disposition(
    @SerializedName("dub") val dub: Int? = null,
    @SerializedName("forced") val forced: Int? = null,
    @SerializedName("lyrics") val lyrics: Int? = null,
    @SerializedName("comment") val comment: Int? = null,
    @SerializedName("default") val default: Int? = null,
    @SerializedName("karaoke") val karaoke: Int? = null,
    @SerializedName("original") val original: Int? = null,
    @SerializedName("attached_pic") val attachedPic: Int? = null,
    @SerializedName("clean_effects") val cleanEffects: Int? = null,
    @SerializedName("visual_impaired") val visualImpaired: Int? = null,
    @SerializedName("hearing_impaired") val hearingImpaired: Int? = null,
    @SerializedName("timed_thumbnails") val timedThumbnails: Int? = null
)
