package com.bellebex.backtrack.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.bellebex.backtrack.app.BacktrackApp
import java.net.URLEncoder

/**
 * True when the active network offers internet access.
 */
fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/**
 * A URL on this base that restores the stored session and then opens [path], for the app's web
 * views.
 */
fun String.getUrlWithRestoreSession(
    path: String,
    fromMobileApp: Boolean,
    hideNavigation: Boolean
): String {
    val token = EncryptedSharedPrefsManager(BacktrackApp.instance).getToken() ?: ""
    return "$this/restore-session?token=${URLEncoder.encode(token, "UTF-8")}" +
        "&redirect=${URLEncoder.encode(path, "UTF-8")}" +
        "&from_mobile_app=$fromMobileApp&hide_navigation=$hideNavigation"
}
