/*
 * Holds the optional text tags nested in a Streams entry; Gson leaves any absent key null.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class Tags(
    @SerializedName("language") val language: String? = null,
    @SerializedName("handler_name") val handlerName: String? = null,
    @SerializedName("creation_time") val creationTime: String? = null
)
