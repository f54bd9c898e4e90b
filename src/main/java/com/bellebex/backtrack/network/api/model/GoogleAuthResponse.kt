/*
 * Holds the user id and token that Gson parses from an auth reply; a missing key stays null.
 */
package com.bellebex.backtrack.network.api.model

import com.google.gson.annotations.SerializedName

data class GoogleAuthResponse(

    @SerializedName("user_id" ) val userId : String? = null,
    @SerializedName("token"   ) val token  : String? = null

)
