/*
 * Loads pages one request at a time, starting from initialKey and deriving the next key from each
 * successful page; callers supply the request, handlers and key logic, and reset returns to the
 * first key.
 */
package com.bellebex.backtrack.ui.view.history.paging

class HistoryPaginator<Key, Item>(
    private val initialKey: Key,
    private val onLoadUpdated: (Boolean) -> Unit,
    private val onRequest: suspend (Key) -> Result<List<Item>>,
    private val onError: suspend (Throwable?) -> Unit,
    private val onSuccess: suspend (List<Item>) -> Unit,
    private val getNextKey: suspend (List<Item>) -> Key,
) {

    private var currentKey = initialKey
    private var isMakingRequest = false

    suspend fun loadNextPage() {
        // A call made while a request is in flight returns at once rather than queuing.
        if(isMakingRequest) {
            return
        }
        isMakingRequest = true
        onLoadUpdated(true)

        val result = onRequest(currentKey)
        isMakingRequest = false
        val exception = result.exceptionOrNull()

        // On failure the key stays unchanged, so the next call retries the same page.
        if(exception != null) {
            onError(exception)
            onLoadUpdated(false)
            return
        }

        result.getOrThrow().apply {
            onSuccess(this)
            currentKey = getNextKey(this)
            onLoadUpdated(false)
        }
    }

    fun reset() {
        currentKey = initialKey
    }
}
