/*
 * Shows previous recordings on a Compose screen and turns that screen's callbacks into navigation,
 * uploads, sharing and refreshes. onCreateView creates an empty ComposeView. The fragment binds to
 * UploadRecordingService from onStart until onStop. It fills the view in onResume and again once
 * the binder arrives, so the screen can first render with a null service and then re-render with
 * it. Item taps and uploads check connectivity first and show a dialog when offline.
 */
package com.bellebex.backtrack.ui.view.history

import android.app.AlertDialog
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
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.bellebex.backtrack.R
import com.bellebex.backtrack.analytics.Analytics
import com.bellebex.backtrack.recordinguploader.service.UploadRecordingService
import com.bellebex.backtrack.util.getUrlWithRestoreSession
import com.bellebex.backtrack.util.isInternetAvailable

/**
 * fragment to display previous recordings
 */
class HistoryFragment : Fragment() {

    private val historyViewModel: HistoryViewModel by viewModels()

    private var uploadService: UploadRecordingService? = null

    private lateinit var composeView: ComposeView
    /**
     * Held in a field so that onStop unbinds the same object that onStart bound.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only succeeds when the bound service returns its LocalBinder; any other
            // IBinder throws ClassCastException.
            val binder = service as UploadRecordingService.LocalBinder
            uploadService = binder.getService()
            // Re-renders so HistoryScreen receives the service that was just obtained instead of
            // the earlier null.
            setContent()
        }

        // uploadService is not cleared here, so it keeps its last value after an unexpected
        // disconnect.
        override fun onServiceDisconnected(className: ComponentName) {
        }
    }
    private val analytics = Analytics()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // setContent relies on this lateinit field, so it may only run after this method has
        // returned a view.
        composeView = ComposeView(context)
        return composeView
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not already running; the boolean result is
        // ignored.
        activity?.bindService(
            Intent(
                requireContext(),
                UploadRecordingService::class.java,
            ),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStop() {
        super.onStop()
        activity?.unbindService(connection)
    }

    override fun onResume() {
        super.onResume()
        setContent()
    }

    private fun setContent() {
        // Each call replaces the whole composition and passes uploadService as it is at that
        // moment.
        composeView.setContent {
            HistoryScreen(
                historyViewModel = historyViewModel,
                uploadService = uploadService,
                onCloseButtonClicked = ::onCloseButtonClicked,
                onExportButtonClicked = ::onExportButtonClicked,
                onItemClicked = ::onItemClicked,
                onUploadItemClicked = ::onUploadItemClicked,
                onShareItemClicked = ::onShareItemClicked,
                onPullToRefresh = ::onPullToRefresh,
            )
        }
    }

    /**
     * returns to the previous screen when close button is clicked
     */
    private fun onCloseButtonClicked() {
        analytics.trackHistoryCloseClick()
        findNavController().popBackStack()
    }

    /**
     * navigates to export web view to export recordings when export button clicked
     */
    private fun onExportButtonClicked() {
        analytics.trackHistoryExportClick()
        val baseUrl = requireContext().getString(R.string.api_base_url)
        val urlPath = "/min-zapier-integrations-embed"
        val queryParams =
            "platform=android-app&ref=android-app&from_mobile_app=true"
        // The path and query are joined as
        // "/min-zapier-integrations-embed?platform=android-app&ref=android-app&from_mobile_app=true"
        // and passed with two true flags to getUrlWithRestoreSession on the base URL.
        val url = baseUrl.getUrlWithRestoreSession("$urlPath?$queryParams", true, true)
        val action = HistoryFragmentDirections
            .actionHistoryFragmentToExportWebViewFragment(url)
        findNavController().navigate(action)
    }

    /**
     * display recording fragment showing details
     * for a provided [recordingShortId]
     */
    private fun onItemClicked(recordingShortId: String) {
        // When offline, the helper below has already shown its dialog, and nothing is tracked or
        // navigated.
        if (!isInternetAvailable()) return
        analytics.trackRecordingClick()
        val action =
            HistoryFragmentDirections.actionHistoryFragmentToRecordingFragment(
                recordingShortId
            )
        findNavController().navigate(action)
    }

    /**
     * start uploading the recording file with id
     * [localItemId]
     */
    private fun onUploadItemClicked(localItemId: String) {
        if (!isInternetAvailable()) return
        analytics.trackRecordingUploadStartedFromHistory()
        val intent = Intent(activity, UploadRecordingService::class.java).apply {
            action = UploadRecordingService.ACTION_START
            putExtra(UploadRecordingService.LOCAL_RECORDING_ID, localItemId)
        }
        // The upload is requested with startService, using ACTION_START and the local id extra,
        // rather than through the bound uploadService, so it does not wait for onServiceConnected.
        activity?.startService(intent)
    }

    /**
     * open the share chooser for the clicked recording
     * with id [recordingShortId]
     */
    private fun onShareItemClicked(recordingShortId: String) {
        analytics.trackRecordingShare()
        val baseUrl = requireContext().getString(R.string.api_base_url)
        // For short id "abc" the shared text is the base URL followed by "/share/abc".
        val shareRecordingText = "$baseUrl/share/${recordingShortId}"
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareRecordingText)
            type = "text/plain"
        }
        // A null title leaves the chooser with its default title.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    /**
     * update internet availability and refresh the recording list
     */
    private fun onPullToRefresh() {
        val context = requireContext()
        // Calls the Context overload from util directly, so a failed check here shows no dialog
        // and only updates the view model before refresh.
        historyViewModel.setIsInternetAvailable(isInternetAvailable(context))
        historyViewModel.refresh()
        analytics.trackHistoryPullToRefresh()
    }

    /**
     * check if internet connection is available,
     * show dialog if internet is not available
     */
    private fun isInternetAvailable(): Boolean {
        val context = requireContext()
        // The Context argument selects the util overload rather than recursing into this method.
        val isInternetAvailable = isInternetAvailable(context)
        if (!isInternetAvailable) {
            AlertDialog.Builder(requireContext())
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton("OK") { _, _ -> }
                .show()
        }
        // Returns the check result whether or not the dialog was shown; the empty OK listener only
        // dismisses it.
        return isInternetAvailable
    }
}
