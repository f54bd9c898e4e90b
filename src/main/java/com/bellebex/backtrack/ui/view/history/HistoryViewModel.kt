package com.bellebex.backtrack.ui.view.history

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.ui.model.Recording
import com.bellebex.backtrack.ui.view.history.paging.HistoryPaginator
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import kotlinx.coroutines.launch

/**
 * Pages through the stored user's recordings, PAGE_SIZE at a time; the first page loads on
 * creation.
 */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val recordingRepository = RecordingRepository()
    private val userId = EncryptedSharedPrefsManager(application).getUserId() ?: ""
    private val analytics = Analytics()

    var uiState by mutableStateOf(ScreenState())
        private set

    private val paginator = HistoryPaginator<Int, Recording>(
        initialKey = 0,
        onLoadUpdated = { isLoading ->
            // A refresh ends with the load it started
            uiState = uiState.copy(isLoading = isLoading, isRefreshing = uiState.isRefreshing && isLoading)
        },
        onRequest = { page ->
            uiState = uiState.copy(page = page)
            recordingRepository.getUserRecordings(userId, PAGE_SIZE, page * PAGE_SIZE)
        },
        onError = {
            uiState = uiState.copy(error = it?.message ?: "Could not load recordings")
            analytics.trackHistoryError()
        },
        onSuccess = { items ->
            // The offline fallback returns every local row for any page, so rows are kept once by
            // id and a page that adds nothing ends the list too
            val allItems = (uiState.items + items).distinctBy { it.id }
            uiState = uiState.copy(
                items = allItems,
                error = null,
                endReached = items.size < PAGE_SIZE || allItems.size == uiState.items.size
            )
            analytics.trackHistorySuccess()
        },
        getNextKey = { uiState.page + 1 }
    )

    init {
        loadNextItems()
    }

    fun loadNextItems() {
        viewModelScope.launch {
            paginator.loadNextPage()
        }
    }

    fun setIsInternetAvailable(isInternetAvailable: Boolean) {
        uiState = uiState.copy(isInternetAvailable = isInternetAvailable)
    }

    /**
     * Drops the loaded rows and loads the first page again.
     */
    fun refresh() {
        paginator.reset()
        uiState = uiState.copy(isRefreshing = true, items = listOf(), page = 0, endReached = false, error = null)
        loadNextItems()
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
