/*
 * Shows a white full-screen page with a tappable back label above an embedded WebView that loads
 * the given URL. The label and a LazyColumn sit in a Column, and the LazyColumn's only item hosts
 * the WebView through AndroidView. Tapping the label only calls onBackButtonClicked, so the caller
 * decides where to go. The WebView is built once in the AndroidView factory, so url is read only
 * then; with no update block, a later url value does not reload the page.
 */
package com.bellebex.backtrack.ui.view.history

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

/**
 * The function body is the WhiteTheme call, so every child below is drawn inside that theme.
 */
@Composable
fun ExportWebViewScreen(
    url: String,
    onBackButtonClicked: () -> Unit
) = WhiteTheme{
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ){
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "< Audio History",

                modifier = Modifier
                    .padding(16.dp)
                    .clickable {
                        // Only hands control to the caller; this screen keeps no state of its own
                        // to clear.
                        onBackButtonClicked()
                    } ,
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = lexendDecaFamily,
                textAlign = TextAlign.Center,
            )


            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(),
                state = rememberLazyListState(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally

            ) {
                item {

                    // The factory lambda runs once per item composition, so all WebView setup and
                    // the first load belong inside it.
                    AndroidView(
                        factory = { context ->
                            WebView(context)
                                .apply {
                                    with(settings) {
                                        javaScriptEnabled = true
                                        // Together with useWideViewPort below, pages follow their
                                        // viewport meta tag and start zoomed out to fit the screen
                                        // width.
                                        loadWithOverviewMode = true
                                        // Swaps the WebView's default agent for the value of the
                                        // http.agent system property.
                                        userAgentString = System.getProperty("http.agent")
                                        useWideViewPort = true
                                    }
                                    // Keeps navigation inside this WebView instead of an external browser
                                    webViewClient = object: WebViewClient() {
                                    }
                                    isVerticalScrollBarEnabled = false
                                    isHorizontalScrollBarEnabled = false
                                    // Starts loading as soon as the view is created; there is no
                                    // reload path elsewhere.
                                    loadUrl(url)

                                }
                        }
                    )
                }
            }
        }
    }
}
