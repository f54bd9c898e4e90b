/*
 * Holds the sign-in screen state as Compose state and passes a Google ID token, email and name to
 * the repository. The repository reports back through success and error callbacks, and each
 * callback writes a new copy of uiState.
 */
package com.bellebex.backtrack.ui.view.auth

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.bellebex.backtrack.repository.GoogleAuthParams
import com.bellebex.backtrack.repository.SingInRepository
import com.bellebex.backtrack.ui.model.User

class SignInViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Made directly by the view model rather than passed in, so every instance of this view model
     * has its own repository.
     */
    private val singInRepository = SingInRepository()

    /**
     * Reassigning the whole value (never changing it in place) is what makes composables that read
     * uiState recompose.
     */
    var uiState by mutableStateOf(ScreenState())

    suspend fun googleAuth(googleToken: String, email: String, name: String) {
        // The keys idToken, email and name are the request fields the repository receives. The
        // name arrives as an empty string when the credential had none.
        val param: HashMap<String, String> = hashMapOf()
        param["idToken"] = googleToken
        param["email"] = email
        param["name"] = name

        // A null response still counts as success, with empty userId and token. On error only
        // googleAuthSuccess is reset, and any earlier user stays.
        singInRepository.googleAuth(GoogleAuthParams(
            params =  param,
            callback = {
                uiState = uiState.copy( googleAuthSuccess = true, user = User(it?.userId ?: "", it?.token ?: "", email))
            },
            errorCallback = {
                uiState = uiState.copy(googleAuthSuccess = false)
            }
        ))
    }
}
