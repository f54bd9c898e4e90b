/*
 * Shows a list in a lazy column with 8dp padding and spacing, and can wrap it in a Material 3
 * pull-to-refresh indicator. In the refresh branch, the column's scroll is passed to the refresh
 * state. A user pull then calls onRefresh, while the caller's isRefreshing flag starts or ends the
 * indicator. When refresh is turned off, only the plain column is drawn.
 */
package com.bellebex.backtrack.ui.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.bellebex.backtrack.ui.theme.SpicedPumpkin

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> PullToRefreshLazyColumn(
    items: List<T>,
    content: @Composable (T, Int) -> Unit,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    shouldPaginateOrRefresh: Boolean = true
) {
    // When false, no refresh state is created and pulling does nothing; both branches use the same
    // state parameter.
    if (shouldPaginateOrRefresh) {
        val refreshState = rememberPullToRefreshState()
        // nestedScroll passes the column's overscroll at the top to the refresh state, which is
        // what makes pulling possible.
        Box(modifier = modifier.nestedScroll(refreshState.nestedScrollConnection)) {
            LazyColumn(
                state = state,
                modifier = Modifier.fillMaxSize(),
                reverseLayout = false,
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are looked up by index, so content gets each element with its position,
                // e.g. 0 for the first.
                items(items.size) {
                    content(items[it], it)
                }
            }
            if (refreshState.isRefreshing) {
                // The constant key runs onRefresh once each time this block enters composition,
                // not on every recomposition during the same refresh.
                LaunchedEffect(key1 = true) {
                    onRefresh()
                }
            }
            // Keep the indicator in sync with the caller's refreshing flag
            LaunchedEffect(key1 = isRefreshing) {
                if (isRefreshing) refreshState.startRefresh() else refreshState.endRefresh()
            }
            // Drawn after the column, so it sits on top of it at the top center.
            PullToRefreshContainer(
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.White,
                contentColor = SpicedPumpkin,
                state = refreshState,
            )
        }
    }else{
        // Here the caller's modifier gets fillMaxSize; in the refresh branch it goes on the Box
        // instead.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = state,
            reverseLayout = false,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(items.size) {
                content(items[it], it)
            }
        }
    }
}
