package com.bellebex.backtrack.repository

import com.bellebex.backtrack.app.BacktrackApp

class SingInRepository {
    /**
     * Verifies the Google token with the server. A successful status hands over the body, which
     * may be null; an error status or an exception runs errorCallback.
     */
    suspend fun googleAuth(googleAuthParams: GoogleAuthParams) {
        try {
            val response = BacktrackApp.apiService.googleAuth(HashMap(googleAuthParams.params))
            if (response.isSuccessful) {
                googleAuthParams.callback(response.body())
            } else {
                googleAuthParams.errorCallback()
            }
        } catch (exception: Exception) {
            googleAuthParams.errorCallback()
        }
    }
}
