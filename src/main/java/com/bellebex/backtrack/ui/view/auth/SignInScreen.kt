/*
 * Hosts a web sign-in page in a full-height white box and turns the page's navigations into
 * sign-in outcomes. A custom WebView client watches each navigation: a custom-scheme login
 * callback carries a JWT whose decoded id and email become a User passed to onSuccess, a
 * credentials error URL triggers onFailure, and a Google OAuth URL is handed to handleGoogleSignIn
 * instead of being loaded. The shared isLoading state is set by the page start, finish and error
 * callbacks and drives a spinner drawn over the page. The view model's uiState separately carries
 * the result of the Google flow, which leads to onSuccess or onFailure.
 */
package com.bellebex.backtrack.ui.view.auth

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bellebex.backtrack.ui.model.User
import com.bellebex.backtrack.ui.theme.SpicedPumpkin
import com.bellebex.backtrack.ui.view.auth.util.decodeJWT
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.protocol.Message
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(
    height: Dp? = null,
    signInUrl: String,
    signInViewModel: SignInViewModel,
    handleGoogleSignIn: () -> Unit,
    onSuccess: (User) -> Unit,
    onFailure: () -> Unit
) {
    // Remembered so the flag survives recomposition; the WebView callbacks write it and the check
    // near the end of the Box reads it, which recomposes the spinner.
    val isLoading = remember { mutableStateOf(false) }
    // Lets the WebView client's callbacks launch onSuccess and onFailure; these coroutines belong
    // to this composition.
    val coroutineScope = rememberCoroutineScope()

    // When height is null the box takes the full screen height, e.g. screenHeightDp 800 gives
    // 800.dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height ?: LocalConfiguration.current.screenHeightDp.dp)
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                reverseLayout = false,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    // The factory builds and configures the WebView; the update block clears
                    // cache, history and form data before loading signInUrl, so each load starts
                    // from a fresh page state.
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                settings.javaScriptEnabled = true
                                settings.loadWithOverviewMode = true
                                // Replaces the WebView's default user agent with the http.agent
                                // system property.
                                settings.userAgentString = System.getProperty("http.agent")

                                webViewClient = object : WebViewClient() {
                                    override fun onPageStarted(
                                        view: WebView?,
                                        url: String?,
                                        favicon: Bitmap?
                                    ) {
                                        super.onPageStarted(view, url, favicon)
                                        // Every page start shows the spinner overlay.
                                        isLoading.value = true
                                    }

                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        super.onPageFinished(view, url)
                                        // The spinner stays up when the finished URL contains the
                                        // redirect marker, so the overlay keeps covering the page
                                        // while the app callback is handled. A null url becomes
                                        // "null", which lacks the marker, so the spinner hides.
                                        if (!url.toString().contains("redirect?redirect_uri=backtrack-android-mac-app")) {
                                            isLoading.value = false
                                        }

                                        // After every finished page all cookies are removed and
                                        // flushed, so no session cookie is kept between loads; the
                                        // null callbacks mean no completion is reported.
                                        CookieManager.getInstance().apply {
                                            removeSessionCookies(null)
                                            removeAllCookies(null)
                                            flush()
                                        }
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?
                                    ) {
                                        super.onReceivedError(view, request, error)
                                        // Any reported error hides the spinner and is sent to
                                        // Sentry with the error's text as the message; a null
                                        // error is sent as "null".
                                        isLoading.value = false
                                        SentryEvent().apply {
                                            message = Message().apply {
                                                message = error.toString()
                                            }
                                            Sentry.captureEvent(this)
                                        }
                                    }

                                    override fun shouldOverrideUrlLoading(
                                        view: WebView?,
                                        request: WebResourceRequest?
                                    ): Boolean {
                                        // A null request skips all checks and falls through to the
                                        // default handling.
                                        if (request != null) {
                                            val isLoginCallback = request.url.scheme == "backtrack-android" &&
                                                    request.url.host == "login-callback"
                                            val url = request.url.toString()
                                            val isEmailAndPasswordAuthError =
                                                url.contains("error=CredentialsSignin")
                                            val isGoogleAuth =
                                                url.contains("https://accounts.google.com/o/oauth2/v2/auth")
                                            if (isLoginCallback) {
                                                val query = request.url.query
                                                if (query != null) {
                                                    // The JWT is the value of the "token" query parameter
                                                    val code = query.split("token=")[1].split("&")[0]
                                                    // The extracted token is the text between the first
                                                    // "token=" and the next "&", e.g. query
                                                    // token=aaa.bbb.ccc&state=1 gives aaa.bbb.ccc. If
                                                    // the query has no "token=", indexing [1] throws.
                                                    val payload = decodeJWT(code)
                                                    // Success is reported only when the payload has an
                                                    // id; a missing email becomes the string "null".
                                                    // Without an id the request falls through to the
                                                    // default handling.
                                                    payload["id"]?.let { id ->
                                                        coroutineScope.launch {
                                                            onSuccess(
                                                                User(
                                                                    id,
                                                                    code,
                                                                    payload["email"].toString()
                                                                )
                                                            )
                                                        }
                                                        // Returning true stops the WebView from loading the
                                                        // custom-scheme URL; onSuccess runs later on the
                                                        // composition's coroutine scope.
                                                        return true
                                                    }
                                                }
                                            } else if (isEmailAndPasswordAuthError) {
                                                // A credentials error cancels that navigation and
                                                // reports failure to the caller, so the error URL
                                                // never loads.
                                                coroutineScope.launch {
                                                    onFailure()
                                                }
                                                return true
                                            } else if (isGoogleAuth) {
                                                // The Google OAuth page never loads in this WebView;
                                                // its outcome comes back through signInViewModel's
                                                // uiState.
                                                handleGoogleSignIn()
                                                return true
                                            }
                                        }
                                        // All other URLs go to the default WebViewClient handling.
                                        return super.shouldOverrideUrlLoading(view, request)
                                    }
                                }
                            }
                        },
                        update = { webView ->
                            webView.clearCache(true)
                            webView.clearHistory()
                            webView.clearFormData()
                            webView.loadUrl(signInUrl)
                        }
                    )
                }
            }
        }

        // Drawn after the Column inside the same Box, so the white, full-size spinner covers the
        // web page while loading.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .wrapContentSize(Alignment.Center),
                color = SpicedPumpkin,
            )
        }

    }
    // A null googleAuthSuccess means no Google result yet, so neither callback runs. Each
    // LaunchedEffect is keyed, so its callback runs once per key value rather than on every
    // recomposition. Success needs both a true flag and a non-null user; a true flag with a null
    // user goes to onFailure.
    signInViewModel.uiState.googleAuthSuccess?.let { googleAuthSuccess ->
        val user = signInViewModel.uiState.user
        if (googleAuthSuccess && user != null) {
            LaunchedEffect(user) {
                onSuccess(user)
            }
        } else {
            LaunchedEffect(googleAuthSuccess) {
                onFailure()
            }
        }
    }
}
