package com.bellebex.backtrack.analytics

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.bellebex.backtrack.BacktrackTestRunner
import com.bellebex.backtrack.R
import com.bellebex.backtrack.app.BacktrackApp
import com.bellebex.backtrack.idle
import com.bellebex.backtrack.navHost
import com.bellebex.backtrack.clickComposeText
import com.bellebex.backtrack.currentFragment
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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

@RunWith(BacktrackTestRunner::class)
class AnalyticsTest {
    private val app get() = ApplicationProvider.getApplicationContext<BacktrackApp>()

    @Before
    fun setUp() = keepMixpanelEventsLocal()

    @Test
    fun aTapInTheAppIsTrackedWithTheStoredEmail() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        EncryptedSharedPrefsManager(app).putUserEmail("ann@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navHost.navController.navigate(R.id.settingsFragment)
        idle()
        activity.currentFragment.requireView().clickComposeText("Visit Help Center")
        assertEquals("ann@example.com", awaitEvent("Visit help center click (android)").getString("email"))
    }

    @Test
    fun withoutAStoredEmailEventsCarryNoEmail() {
        Analytics().trackSignInClicked()
        EncryptedSharedPrefsManager(app).putUserEmail("  ")
        Analytics().trackSignInFailure()
        EncryptedSharedPrefsManager(app).putUserEmail("bob@example.com")
        Analytics().trackSignInSuccess()
        assertEquals("bob@example.com", awaitEvent("Sign in success (android)").getString("email"))
        val events = trackedEvents().filter { it.first.startsWith("Sign in") }
        assertEquals(listOf("Sign in clicked (android)", "Sign in failure (android)", "Sign in success (android)"), events.map { it.first })
        events.take(2).forEach { assertFalse(it.second.has("email")) }
    }
}
