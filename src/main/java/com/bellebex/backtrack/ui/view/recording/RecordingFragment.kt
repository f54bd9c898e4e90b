package com.bellebex.backtrack.ui.view.recording

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.repository.RecordingRepository
import com.bellebex.backtrack.segments.service.MergeSegmentsService
import com.bellebex.backtrack.storage.recording.Recording
import com.bellebex.backtrack.storage.recording.State
import com.bellebex.backtrack.util.getRecordingDirectory
import java.io.File

/**
 * Shows the merge and upload of a new recording (arg recordingId), or the share page of an uploaded
 * one (arg recordingShortId).
 */
class RecordingFragment : Fragment() {

    private var recordingId = ""
    private var recordingShortId = ""
    private var mergeService: MergeSegmentsService? = null
    private var uploadService: UploadRecordingService? = null
    private lateinit var composeView: ComposeView
    private val analytics = Analytics()

    private val mergeConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mergeService = (service as MergeSegmentsService.LocalBinder).getService()
            setContent()
        }

        override fun onServiceDisconnected(className: ComponentName) {}
    }

    private val uploadConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            uploadService = (service as UploadRecordingService.LocalBinder).getService()
            setContent()
        }

        override fun onServiceDisconnected(className: ComponentName) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recordingId = arguments?.getString("recordingId").orEmpty()
        recordingShortId = arguments?.getString("recordingShortId").orEmpty()
        // Reached from the sign-in sheet, no id is given: the card submitted before signing in
        // still has to be saved, merged and uploaded
        if (recordingId.isEmpty() && recordingShortId.isEmpty()) {
            submitNewestRecording()?.let {
                recordingId = it
                // Kept, so a recreated fragment does not submit it again
                arguments?.putString("recordingId", it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        composeView = ComposeView(requireContext())
        return composeView
    }

    /**
     * Each bind here is paired with the unbind in onStop.
     */
    override fun onStart() {
        super.onStart()
        activity?.bindService(
            Intent(requireContext(), MergeSegmentsService::class.java),
            mergeConnection,
            Context.BIND_AUTO_CREATE
        )
        activity?.bindService(
            Intent(requireContext(), UploadRecordingService::class.java),
            uploadConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        super.onStop()
        activity?.unbindService(mergeConnection)
        activity?.unbindService(uploadConnection)
    }

    /**
     * Does nothing until both services are bound.
     */
    private fun setContent() {
        val mergeService = mergeService ?: return
        val uploadService = uploadService ?: return
        composeView.setContent {
            RecordingScreen(
                recordingId = recordingId,
                mergeService = mergeService,
                uploadService = uploadService,
                onDoneButtonClicked = ::onDoneButtonClicked,
                uploadedRecordingShortId = recordingShortId,
                onErrorDialogOKButtonClicked = ::goBack
            )
        }
    }

    private fun onDoneButtonClicked() {
        analytics.trackRecordingViewDone()
        goBack()
    }

    /**
     * The error dialog can outlive this screen, so only this screen is ever popped.
     */
    private fun goBack() {
        if (isAdded) findNavController().popBackStack(R.id.recordingFragment, true)
    }

    /**
     * Does what CaptureFragment.onGoButtonClicked does when signed in: saves the newest recording
     * directory, if it holds contact info, as a NEW row and starts merging it. Returns its id.
     */
    private fun submitNewestRecording(): String? {
        val recordingDirectory = requireContext().filesDir.getRecordingDirectory(null) ?: return null
        val contactInfoFile = File(recordingDirectory, "contact_info.txt")
        if (!contactInfoFile.exists()) return null
        val localRecordingId = recordingDirectory.name
        RecordingRepository().insertRecording(
            Recording(localRecordingId, contactInfoFile.readText(), state = State.NEW)
        )
        val serviceIntent = Intent(activity, MergeSegmentsService::class.java).apply {
            action = MergeSegmentsService.ACTION_START
            putExtra(MergeSegmentsService.LOCAL_RECORDING_ID, localRecordingId)
        }
        activity?.startService(serviceIntent)
        return localRecordingId
    }
}
