package com.bellebex.backtrack

import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.bellebex.backtrack.app.BacktrackApp
import com.bellebex.backtrack.ui.view.main.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: BacktrackApp get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper for a while, so Compose frames, LiveData posts and navigation settle. */
fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits (real time) until [condition] holds, idling the main looper meanwhile. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        idle(50)
        Thread.sleep(50)
    }
}

/** Advances the clock until the stand-in camera is open and the capture screen shows its controls. */
fun MainActivity.awaitCameraOpen(): View = currentFragment.requireView().also { view ->
    waitUntil { idle(500); "Scan card/QR or type email" in view.composeTexts() }
}

val MainActivity.navHost: NavHostFragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

val MainActivity.currentFragment: Fragment
    get() = navHost.childFragmentManager.primaryNavigationFragment!!

private fun View.composeRoots(): List<ViewRootForTest> {
    val out = mutableListOf<ViewRootForTest>()
    fun walk(v: View) {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

private fun View.semanticsNodes(merged: Boolean): List<SemanticsNode> = composeRoots().flatMap {
    (if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode).flatten()
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

/** The merged Compose semantics nodes under this view, in tree order. */
fun View.composeNodes(): List<SemanticsNode> = semanticsNodes(merged = true)

/** The semantics of the text field that Compose shows under this view. */
fun View.textField() = composeNodes().first { SemanticsActions.SetText in it.config }.config

/** Every text that Compose shows under this view. */
fun View.composeTexts(): List<String> = semanticsNodes(merged = false).flatMap { it.texts() }

/** Clicks the clickable Compose node that holds [text]. */
fun View.clickComposeText(text: String) {
    val node = composeNodes()
        .first { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Clicks the Compose node whose content description holds [description]. */
fun View.clickContentDescription(description: String) = composeNodes()
    .first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    .config[SemanticsActions.OnClick].action!!()

/** Turns the device's internet on or off, as isInternetAvailable reads it. */
fun setOnline(online: Boolean) {
    val cm = BacktrackApp.instance.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** The events in Mixpanel's own persisted queue (its "mixpanel" database), oldest first: name to properties. */
fun trackedEvents(): List<Pair<String, JSONObject>> = runCatching {
    val file = BacktrackApp.instance.getDatabasePath("mixpanel")
    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT data FROM events ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }
                .map { it.getString("event") to it.getJSONObject("properties") }.toList()
        }
    }
}.getOrDefault(emptyList())

/** Keeps tracked events in Mixpanel's queue: its flushes go to a closed local port, not to Mixpanel's servers. */
fun keepMixpanelEventsLocal() = BacktrackApp.mixpanelAPI.setServerURL("http://127.0.0.1:9")

/** Waits until Mixpanel has queued [name] and returns its properties. */
fun awaitEvent(name: String): JSONObject {
    waitUntil { trackedEvents().any { it.first == name } }
    return trackedEvents().last { it.first == name }.second
}
