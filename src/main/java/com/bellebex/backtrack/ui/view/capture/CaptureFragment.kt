/*
 * Hosts the capture screen in a ComposeView and keeps an audio recorder service started and bound
 * while the fragment is started. The Compose content is set only once the service connection
 * delivers the service, so the screen receives the live recorder instance. A captured photo flows
 * from the capture view model to the observer, which writes it as two JPEGs into the recording
 * directory whose name sorts last. The Go action inserts a NEW recording row for the current
 * recording directory, starts a segment merge service for it, then navigates to the recording
 * screen or shows an offline dialog. onStart binds and onStop unbinds, and the bound flag pairs
 * the two calls.
 */
package com.bellebex.backtrack.ui.view.capture

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.storage.recording.Recording
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.ui.model.CapturedPhoto
import com.bellebex.backtrack.ui.util.arePermissionsGranted
import com.bellebex.backtrack.ui.util.hideKeyboard
import com.bellebex.backtrack.ui.view.auth.Destination
import com.bellebex.backtrack.ui.view.main.MainViewModel
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager
import com.bellebex.backtrack.util.getRecordingDirectory
import com.bellebex.backtrack.util.isInternetAvailable
import io.sentry.Sentry
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CaptureFragment : Fragment() {

    /**
     * Activity-scoped, so the token set here is shared with other fragments of the same activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Fragment-scoped; holds the captured photo and performs the recording insert.
     */
    private val captureViewModel: CaptureViewModel by viewModels()

    /**
     * Assigned in onServiceConnected and passed to CaptureScreen; unbinding does not clear it.
     */
    private var recordingService: AudioRecorderService? = null
    /**
     * Set when binding is requested and cleared on unbind, so unbindService is called at most once
     * per bind.
     */
    private var isRecordingServiceBound = false
    private lateinit var composeView: ComposeView
    private lateinit var encryptedSharedPrefsManager: EncryptedSharedPrefsManager
    /**
     * Debounce flag for onGoButtonClicked; released by a delayed coroutine one second after it is
     * set.
     */
    private var isGoButtonClicked = false

    private val analytics = Analytics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here because it needs a context, and onStart reads the token from it.
        encryptedSharedPrefsManager = EncryptedSharedPrefsManager(requireContext())

        setupObservers()
    }

    private fun setupObservers() {
        // Observed with the fragment as owner rather than the view lifecycle; null values, such as
        // the reset done after Go, are skipped.
        captureViewModel.capturedPhotoBitmap.observe(this) { capturedPhoto ->
            capturedPhoto?.let { saveToInternalStorage(it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Starts empty; setContent fills it only after the recorder service connects.
        composeView = ComposeView(requireContext())
        return composeView
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so revoking permissions while away sends the user to the
        // permissions screen without starting recording.
        if (!arePermissionsGranted(requireActivity())) {
            findNavController().navigate(R.id.action_captureFragment_to_permissionsFragment)
        } else {
            // Copies the stored token into the shared view model; the History and Go handlers
            // treat a null token as signed out.
            encryptedSharedPrefsManager.getToken()?.let { mainViewModel.setToken(it) }

            maybeStartMicrophoneRecording()

            analytics.trackCaptureScreenOpened()
        }
    }

    override fun onStop() {
        // Only unbinds; a service launched with startService keeps running until it receives
        // ACTION_STOP.
        unbindRecordingService()
        super.onStop()
    }

    private fun maybeStartMicrophoneRecording() {
        // Avoids sending a second ACTION_START to a running recorder, but binding happens in both
        // cases.
        if (!isServiceRunning(AudioRecorderService::class.java)) {
            val serviceIntent = Intent(activity, AudioRecorderService::class.java).apply {
                action = AudioRecorderService.ACTION_START
            }
            activity?.startService(serviceIntent)
        }

        bindRecordingService()
    }

    /**
     * Sends ACTION_STOP through startService, then drops the binding so the bound flag is reset.
     */
    fun stopMicrophoneRecording() {
        val serviceIntent = Intent(activity, AudioRecorderService::class.java).apply {
            action = AudioRecorderService.ACTION_STOP
        }
        activity?.startService(serviceIntent)

        unbindRecordingService()
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name only, so any running instance of the given service counts.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun navigateToSignIn(destination: Destination? = null) {
        // Without connectivity the tap is ignored silently, with no analytics or navigation.
        if (!isInternetAvailable()) return

        analytics.trackSignInClicked()

        hideKeyboard()

        // A destination is passed as its enum name string in the navigation argument; without one,
        // the plain action is used.
        if (destination != null) {
            findNavController().navigate(
                CaptureFragmentDirections.actionCaptureFragmentToSignInFragment(
                    destination.name
                )
            )
        } else {
            findNavController().navigate(R.id.action_captureFragment_to_signInFragment)
        }
    }

    fun onHistoryButtonClicked() {
        analytics.trackHistoryButtonClicked()

        hideKeyboard()

        // A missing token routes through sign-in with HISTORY as the destination instead of
        // opening history.
        if (mainViewModel.token.value == null) {
            navigateToSignIn(Destination.HISTORY)
        } else {
            findNavController().navigate(R.id.action_captureFragment_to_historyFragment)
        }
    }

    fun onSettingsButtonClicked() {
        analytics.trackSettingsButtonClicked()

        hideKeyboard()

        findNavController().navigate(R.id.action_captureFragment_to_settingsFragment)
    }

    /**
     * Runs on the main thread from the compose callback; the flag is cleared a short delay after
     * this method, so a quick second tap is ignored.
     */
    fun onGoButtonClicked() {
        // Ignore repeated taps; release the guard after a short delay
        if (isGoButtonClicked) {
            lifecycleScope.launch {
                delay(1000)
                isGoButtonClicked = false
            }
            return
        }
        isGoButtonClicked = true

        analytics.trackGoButtonClicked()

        // Signed-out users go to sign-in with RECORDING as the destination, and no recording is
        // inserted.
        if (mainViewModel.token.value == null) {
            navigateToSignIn(Destination.RECORDING)
        } else {
            val rootDir = requireContext().filesDir

            // The returned directory's name is the local recording id used for the database row,
            // the merge service and navigation.
            val recordingDirectory = rootDir.getRecordingDirectory(null)
            if (recordingDirectory != null) {
                val localRecordingId = recordingDirectory.name
                // The row is inserted and the merge started before the connectivity check, so an
                // offline tap still stores the recording.
                insertCurrentRecordingIntoDB()
                startSegmentMergeService(localRecordingId)

                if (isInternetAvailable()) {
                    hideKeyboard()
                    findNavController().navigate(
                        CaptureFragmentDirections.actionCaptureFragmentToRecordingFragment(
                            localRecordingId
                        )
                    )
                } else {
                    // The dialog's dismiss listener restarts and rebinds the recorder.
                    showNoInternetDialog()
                }
            } else {
                // With no recording directory, recording is started and bound again instead of
                // navigating.
                maybeStartMicrophoneRecording()
            }
        }

        // Clearing the photo makes the observer see null, so the same bitmap is not written again.
        captureViewModel.setCapturedPhotoBitmap(null)

        lifecycleScope.launch {
            delay(1000)
            isGoButtonClicked = false
        }
    }

    private fun insertCurrentRecordingIntoDB() {
        val rootDir = requireContext().filesDir

        val recordingDirectory = rootDir.getRecordingDirectory(null) ?: return
        val localRecordingId = recordingDirectory.name
        // The whole file is read as the recording's contact info.
        val contactInfo = File(recordingDirectory, "contact_info.txt").readText()

        captureViewModel.insertRecording(Recording(localRecordingId, contactInfo, state = State.NEW))
    }

    private fun isInternetAvailable(): Boolean {
        return isInternetAvailable(requireContext())
    }

    private fun saveToInternalStorage(capturedPhoto: CapturedPhoto): Boolean {
        // Returns false when the fragment has no context, for example when detached.
        val rootDir = context?.filesDir ?: return false
        // Picks the subdirectory whose name sorts highest as a string, so with directories named
        // a1 and b2 the images go into b2; with no subdirectory the result is false.
        return rootDir.listFiles()
            ?.filter { it.isDirectory }?.sortedByDescending { it.name }
            ?.firstOrNull()?.let { recordingDir ->
                val croppedImageFile = File(recordingDir, "cropped_image.jpg")
                val fullImageFile = File(recordingDir, "full_image.jpg")

                return try {
                    // Quality 100 JPEG; a false return from compress becomes an IOException, and
                    // use closes the stream either way.
                    FileOutputStream(croppedImageFile).use { out ->
                        if (!capturedPhoto.croppedBitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, out
                            )) {
                            throw IOException()
                        }
                    }

                    // Written only after the cropped image succeeded, so a failure here can leave
                    // the cropped file behind while returning false.
                    FileOutputStream(fullImageFile).use { out ->
                        if (!capturedPhoto.originalBitmap.compress(
                                Bitmap.CompressFormat.JPEG, 100, out
                            )) {
                            throw IOException()
                        }
                    }

                    true
                } catch (ex: IOException) {
                    // Reported to Sentry and printed, then converted into a false result instead
                    // of propagating.
                    Sentry.captureException(ex)
                    ex.printStackTrace()
                    false
                }
            } ?: false
    }

    private fun startSegmentMergeService(localRecordingId: String) {
        val serviceIntent = Intent(activity, MergeSegmentsService::class.java).apply {
            action = MergeSegmentsService.ACTION_START
            // The merge service receives the recording id as an extra under its LOCAL_RECORDING_ID
            // key.
            putExtra(MergeSegmentsService.LOCAL_RECORDING_ID, localRecordingId)
        }
        activity?.startService(serviceIntent)
    }

    private fun setContent() {
        // Runs on each service connection, replacing the previous content with one that holds the
        // newly delivered service.
        composeView.setContent {
            CaptureScreen(
                captureViewModel,
                mainViewModel,
                recordingService,
                { onHistoryButtonClicked() },
                { onSettingsButtonClicked() },
                { onGoButtonClicked() },
                { stopMicrophoneRecording() }
            )
        }
    }

    private fun showNoInternetDialog() {
        // The OK button has no action of its own; every dismissal, by OK or otherwise, restarts
        // recording.
        AlertDialog.Builder(requireContext())
            .setTitle("There was an issue uploading this Backtrack")
            .setMessage(
                "Looks like you are not connected to the internet. Rest assured, your recoding has " +
                        "been safely stored in your history and will be automatically uploaded once " +
                        "connectivity is restored."
            )
            .setPositiveButton("OK") { _, _  -> }
            .setOnDismissListener { maybeStartMicrophoneRecording() }
            .show()
    }

    /**
     * One instance is kept because unbindService must receive the same connection object that was
     * bound.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the recorder returns its LocalBinder, which holds for a service in
            // the same process.
            val binder = service as AudioRecorderService.LocalBinder
            recordingService = binder.getService()

            setContent()
        }

        override fun onServiceDisconnected(className: ComponentName) {}
    }

    private fun bindRecordingService() {
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone can bring it
        // up.
        activity?.bindService(
            Intent(requireContext(), AudioRecorderService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )

        isRecordingServiceBound = true
    }

    private fun unbindRecordingService() {
        // Guards against unbinding twice when both stopMicrophoneRecording and onStop run.
        if (isRecordingServiceBound) {
            activity?.unbindService(connection)
        }

        isRecordingServiceBound = false
    }
}
