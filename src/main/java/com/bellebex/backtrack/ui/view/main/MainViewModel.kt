package com.bellebex.backtrack.ui.view.main

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

/**
 * Activity-scoped state shared by the fragments: the session token, the signed-in user and the
 * settings. A null token means signed out.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val _token = MutableLiveData<String?>()
    val token: LiveData<String?> = _token

    var user: User? = null

    var settingsUiState by mutableStateOf(
        SettingsUiState(EncryptedSharedPrefsManager(application).getBacktrackLengthMin())
    )

    /**
     * Set synchronously, so a read of token.value right after sees the new value.
     */
    fun setToken(token: String?) {
        _token.value = token
    }
}

data class SettingsUiState(
    val backtrackLengthMin: Int
)
