/*
 * Pairs the parsed format section with the list of streams; either is null when its key is absent.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class JobMetadata(

    @SerializedName("format"  ) val format  : Format?             = null,
    @SerializedName("streams" ) val streams : ArrayList<Streams>? = null

)
