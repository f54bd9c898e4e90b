/*
 * Shared fixtures for the recording tests: AppRule, sign-in, files made with ffmpeg, recording
 * directories, database row helpers, capture-screen navigation, and running started merge and
 * upload services. A typical test signs in, builds a recordingDir, opens captureScreen, presses
 * Go, and then calls runStartedServices until the server's state changes. ffmpeg and ffprobe must
 * be on the PATH of the JVM running the tests.
 */
package com.bellebex.backtrack.recording

import android.Manifest
import android.content.*
import android.os.IBinder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.bellebex.backtrack.*
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.repository.GoogleAuthParams
import com.bellebex.backtrack.repository.SingInRepository
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.storage.recording.*
import com.bellebex.backtrack.ui.view.capture.CaptureFragment
import com.bellebex.backtrack.ui.view.main.MainActivity
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.SEGMENT_FILE_PREFIX
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.ServerStandIn

/**
 * recordingDir writes a tone under this name when mergedSeconds is given.
 */
const val MERGED = "recording_merged_segments.mp3"

/**
 * Server stand-in, an online network, services bound as on a device, and uncaught errors failing
 * the test (Mixpanel's handler would exit the JVM).
 */
class AppRule : ExternalResource() {
    /**
     * Errors raised on any thread during the test; after() rethrows the first one.
     */
    private val errors = mutableListOf<Throwable>()
    private var previous: Thread.UncaughtExceptionHandler? = null

    override fun before() {
        // Saved so after() can restore it and the handler does not carry over into the next test.
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        ServerStandIn.start()
        setOnline(true)
    }

    override fun after() {
        ServerStandIn.stop()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        // Only the first error is rethrown, kept as the cause of the AssertionError.
        errors.firstOrNull()?.let { throw AssertionError("uncaught error", it) }
    }
}

/** A token the server issues through the app's Google verify call, stored as the session if [store]. */
fun signIn(store: Boolean = true): String = runBlocking {
    var token: String? = null
    val params = hashMapOf("idToken" to "google-id", "email" to "jane@example.com", "name" to "Jane")
    // The success callback captures the token. The failure callback does nothing, so a failed
    // sign-in leaves token null and fails on !!.
    SingInRepository().googleAuth(GoogleAuthParams(params, { token = it?.token }, {}))
    token!!.also { if (store) EncryptedSharedPrefsManager(app).putToken(it) }
}

fun ffmpeg(vararg args: String): String {
    // -y overwrites the output and -nostdin stops ffmpeg reading stdin. stderr is merged into
    // stdout so a single stream is read to its end before waitFor. A non-zero exit fails check()
    // with the whole output as the message.
    val process = ProcessBuilder(listOf("ffmpeg", "-y", "-nostdin") + args).redirectErrorStream(true).start()
    return process.inputStream.bufferedReader().readText().also { check(process.waitFor() == 0) { it } }
}

/**
 * A 440 Hz sine of the given length, scaled by volume; ffmpeg picks the format from the file
 * extension.
 */
fun tone(file: File, seconds: Double, volume: Int = 1) =
    ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-af", "volume=$volume", file.path)

fun audioSeconds(file: File): Double =
    ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
        .start().inputStream.bufferedReader().readText().trim().toDouble()

/**
 * Starts at the current time in milliseconds and is incremented atomically, so every directory
 * name is a unique number, like the recorder's timestamp-named directories.
 */
private val ids = AtomicLong(System.currentTimeMillis())

/** A recording directory as recorder and capture screen leave it: audio, contact_info.txt (unless [contact] is null), cropped_image.jpg. */
fun recordingDir(contact: String?, segments: List<Double> = listOf(1.0), mergedSeconds: Double? = null): File {
    val dir = File(app.filesDir, "${ids.incrementAndGet()}").apply { mkdirs() }
    val time = System.currentTimeMillis()
    // Segment names are the prefix plus time + index, so they sort in index order. For example,
    // segments [1.0, 1.5] give two files totalling 2.5 seconds.
    segments.forEachIndexed { i, seconds -> tone(File(dir, "$SEGMENT_FILE_PREFIX${time + i}.m4a"), seconds) }
    mergedSeconds?.let { tone(File(dir, MERGED), it) }
    contact?.let { File(dir, "contact_info.txt").writeText(it) }
    // A single red 64x40 frame.
    ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x40", "-frames:v", "1", File(dir, "cropped_image.jpg").path)
    return dir
}

val dao get() = getDatabase(app).getRecordingsDao()
/**
 * Scans every row on the IO dispatcher; null if no row has that id.
 */
fun row(id: String): Recording? = runBlocking(Dispatchers.IO) { dao.getAllRecordings().find { it.id == id } }
fun putRow(id: String, state: State) = runBlocking(Dispatchers.IO) { dao.insertRecordings(listOf(Recording(id, "title", state = state))) }

fun captureScreen(): MainActivity {
    // Without these grants MainActivity opens the permissions screen instead.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.navHost.navController.navigate(R.id.countdownFragment)
    idle()
    return activity
}

/**
 * Calls the Go handler directly and returns the nav controller so callers can check the
 * destination.
 */
fun MainActivity.go() = navHost.navController.also {
    (currentFragment as CaptureFragment).onGoButtonClicked()
    idle()
}

/** Types [contact] into the capture screen's contact field once the camera is open and presses the keyboard's Go. */
fun MainActivity.typeContactAndGo(contact: String) = navHost.navController.also {
    val field = awaitCameraOpen().textField()
    // SetText replaces the field's text; the OnImeAction that follows submits it.
    field[SemanticsActions.SetText].action!!(AnnotatedString(contact))
    field[SemanticsActions.OnImeAction].action!!()
    idle()
}

fun bound(service: Class<*>): IBinder {
    var binder: IBinder? = null
    // BIND_AUTO_CREATE creates the service if needed. The connection arrives asynchronously, hence
    // the wait for the binder.
    app.bindService(Intent(app, service), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) { binder = b }
        override fun onServiceDisconnected(name: ComponentName?) {}
    }, Context.BIND_AUTO_CREATE)
    waitUntil { binder != null }
    return binder!!
}

/** Hands each merge/upload start so far to the bound instance of its service, as a device does (binds are listed too, without action). */
fun runStartedServices() {
    // Drains the started-service queue until it is empty.
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        // Binds have no action and are skipped, including the ones bound() itself adds while this
        // loop runs.
        if (intent.action == null) continue
        // Intents for any other service are dropped; each start is handed to onStartCommand with
        // start id 1.
        when (intent.component?.className) {
            MergeSegmentsService::class.java.name ->
                (bound(MergeSegmentsService::class.java) as MergeSegmentsService.LocalBinder).getService().onStartCommand(intent, 0, 1)
            UploadRecordingService::class.java.name ->
                (bound(UploadRecordingService::class.java) as UploadRecordingService.LocalBinder).getService().onStartCommand(intent, 0, 1)
        }
    }
}
