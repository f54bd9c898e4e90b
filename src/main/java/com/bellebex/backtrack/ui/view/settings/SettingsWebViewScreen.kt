/*
 * Shows a full-screen white page with a tappable "< Settings" label above a web page loaded from
 * the given URL. Where back leads is up to the caller's onBackButtonClicked. The WebView is built
 * once in AndroidView's factory and there is no update block, so a later change to url does not
 * reload it.
 */
package com.bellebex.backtrack.ui.view.settings

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bellebex.backtrack.ui.theme.WhiteTheme
import com.bellebex.backtrack.ui.theme.lexendDecaFamily

@Composable
internal fun SettingsWebViewScreen(url: String, onBackButtonClicked: () -> Unit) {
    WhiteTheme {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.White), contentAlignment = Alignment.TopStart) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Only the text itself is clickable, so the tap target is the label plus its 16dp
                // padding.
                Text(
                    text = "< Settings",
                    modifier = Modifier
                        .padding(16.dp)
                        .clickable { onBackButtonClicked.invoke() },
                    color = Color.Black,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp,
                    fontFamily = lexendDecaFamily,
                    textAlign = TextAlign.Center
                )
                val lazyListState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = lazyListState,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The WebView is the single item of this LazyColumn, placed below the back
                    // label.
                    item {
                        AndroidView(factory = { context ->
                            WebView(context).apply {
                                settings.javaScriptEnabled = true
                                // Together with useWideViewPort, this zooms out so a page's wide
                                // or declared layout fits the view's width rather than a zoomed-in
                                // corner of it.
                                settings.loadWithOverviewMode = true
                                // Replaces WebView's default user agent with the value of the JVM
                                // http.agent system property.
                                settings.userAgentString = System.getProperty("http.agent")
                                settings.useWideViewPort = true
                                // Keep navigation inside this WebView instead of an external browser
                                webViewClient = object : WebViewClient() {}
                                // Only the scroll bars are hidden, and the page itself can still
                                // scroll.
                                isVerticalScrollBarEnabled = false
                                isHorizontalScrollBarEnabled = false
                                // This runs inside the factory, so the page loads when the view is
                                // first created and not on recomposition.
                                loadUrl(url)
                            }
                        })
                    }
                }
            }
        }
    }
}
