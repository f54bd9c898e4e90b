/*
 * Holds the format section of job metadata as Gson parses it, nested in JobMetadata next to the
 * streams list.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a missing key stays null; size, bit rate,
 * duration and start time arrive as strings and must be parsed before any arithmetic.
 */
data class Format(

    @SerializedName("size"             ) val size           : String? = null,
    @SerializedName("tags"             ) val tags           : Tags?   = null,
    @SerializedName("bit_rate"         ) val bitRate        : String? = null,
    @SerializedName("duration"         ) val duration       : String? = null,
    @SerializedName("filename"         ) val filename       : String? = null,
    @SerializedName("nb_streams"       ) val nbStreams      : Int?    = null,
    @SerializedName("start_time"       ) val startTime      : String? = null,
    @SerializedName("format_name"      ) val formatName     : String? = null,
    @SerializedName("nb_programs"      ) val nbPrograms     : Int?    = null,
    @SerializedName("probe_score"      ) val probeScore     : Int?    = null,
    @SerializedName("format_long_name" ) val formatLongName : String? = null

)
