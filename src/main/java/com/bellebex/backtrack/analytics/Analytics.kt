/*
 * Sends named app events to Mixpanel. Each public track method passes a fixed label through
 * getEventNameWithSuffix, which appends a platform tag, then on to trackEvent. trackEvent reads
 * the signed-in email from encrypted preferences, attaches it as a property and calls the shared
 * Mixpanel client. No state is kept between calls, and the email is looked up afresh for every
 * event.
 */
package com.bellebex.backtrack.analytics

import android.content.Context

import com.bellebex.backtrack.app.BacktrackApp
import com.bellebex.backtrack.util.EncryptedSharedPrefsManager

import org.json.JSONObject

/**
 * Holds no fields, so every method builds its event from scratch and one instance or many behave
 * the same.
 */
class Analytics {
    /**
     * Labels are literal strings; renaming one sends later events under a new name, apart from
     * those already recorded.
     */
    fun trackPermissionsGranted() {
        trackEvent(getEventNameWithSuffix("Permissions granted"))
    }

    fun trackCaptureScreenOpened() {
        trackEvent(getEventNameWithSuffix("Capture screen opened"))
    }

    fun trackSignInClicked() {
        trackEvent(getEventNameWithSuffix("Sign in clicked"))
    }

    fun trackSignInSuccess() {
        trackEvent(getEventNameWithSuffix("Sign in success"))
    }

    fun trackSignInFailure() {
        trackEvent(getEventNameWithSuffix("Sign in failure"))
    }

    fun trackPhotoTaken() {
        trackEvent(getEventNameWithSuffix("Photo taken"))
    }

    fun trackPhotoError() {
        trackEvent(getEventNameWithSuffix("Photo error"))
    }

    fun trackGoButtonClicked() {
        trackEvent(getEventNameWithSuffix("Go button clicked"))
    }

    fun trackHistoryButtonClicked() {
        trackEvent(getEventNameWithSuffix("History button clicked"))
    }

    fun trackHistorySuccess() {
        trackEvent(getEventNameWithSuffix("History success"))
    }

    fun trackHistoryError() {
        trackEvent(getEventNameWithSuffix("History error"))
    }

    fun trackHistoryCloseClick() {
        trackEvent(getEventNameWithSuffix("History close"))
    }

    fun trackHistoryExportClick() {
        trackEvent(getEventNameWithSuffix("History export"))
    }

    fun trackHistoryExportBackButtonClick() {
        trackEvent(getEventNameWithSuffix("History export back button click"))
    }

    fun trackHistoryPullToRefresh() {
        trackEvent(getEventNameWithSuffix("History pull to refresh"))
    }

    fun trackRecordingShare() {
        trackEvent(getEventNameWithSuffix("Recording share"))
    }

    fun trackRecordingClick() {
        trackEvent(getEventNameWithSuffix("Recording click"))
    }

    fun trackRecordingViewDone() {
        trackEvent(getEventNameWithSuffix("Recording view done"))
    }

    fun trackRecordingUploadStartedFromHistory() {
        trackEvent(getEventNameWithSuffix("Recording upload started from history"))
    }

    fun trackRecordingUploadStartedFromCapture() {
        trackEvent(getEventNameWithSuffix("Recording upload started from capture"))
    }

    fun trackRecordingUploadSuccess() {
        trackEvent(getEventNameWithSuffix("Recording upload success"))
    }

    fun trackSettingsButtonClicked() {
        trackEvent(getEventNameWithSuffix("Settings click"))
    }

    fun trackSettingsCloseClick() {
        trackEvent(getEventNameWithSuffix("Settings close click"))
    }

    fun trackBacktrackLengthClick() {
        trackEvent(getEventNameWithSuffix("Backtrack length click"))
    }

    fun trackBacktrackLengthCancelClick() {
        trackEvent(getEventNameWithSuffix("Backtrack length cancel click"))
    }

    fun trackBacktrackLengthConfirmClick() {
        trackEvent(getEventNameWithSuffix("Backtrack length confirm click"))
    }

    fun trackProfileClick() {
        trackEvent(getEventNameWithSuffix("Profile click"))
    }

    fun trackProfileBackButtonClick() {
        trackEvent(getEventNameWithSuffix("Profile back button click"))
    }

    fun trackContactPreferencesClick() {
        trackEvent(getEventNameWithSuffix("Contact preferences click"))
    }

    fun trackContactPreferencesBackButtonClick() {
        trackEvent(getEventNameWithSuffix("Contact preferences back button click"))
    }

    fun trackConnectToCrmClick() {
        trackEvent(getEventNameWithSuffix("Connect to crm click"))
    }

    fun trackConnectToCrmBackButtonClick() {
        trackEvent(getEventNameWithSuffix("Connect to crm back button click"))
    }

    fun trackGiveFeedbackClick() {
        trackEvent(getEventNameWithSuffix("Give feedback click"))
    }

    fun trackVisitHelpCenterClick() {
        trackEvent(getEventNameWithSuffix("Visit help center click"))
    }

    fun trackSignOutClick() {
        trackEvent(getEventNameWithSuffix("Sign out click"))
    }

    /**
     * Every public track method routes its label through here, so all events carry the same
     * suffix.
     */
    private fun getEventNameWithSuffix(
        name: String
    ): String {
        // For example, "Photo taken" becomes "Photo taken (android)".
        return "$name (android)"
    }

    /**
     * Needs BacktrackApp to be set up already, since it takes both the application context and the
     * Mixpanel client from it.
     */
    private fun trackEvent(
        eventName: String
    ) {
        // Uses the application context, so the manager is not tied to any screen; a new manager is
        // built per event, so a changed email shows up on the next call.
        val context: Context = BacktrackApp.instance.applicationContext
        val encryptedSharedPrefsManager = EncryptedSharedPrefsManager(context)
        val email = encryptedSharedPrefsManager.userEmail
        val propertiesJson = JSONObject()
        // Null, empty or whitespace-only emails are left out, so an event with no user goes with
        // an empty property object rather than an email key.
        if (!email.isNullOrBlank()) {
            propertiesJson.put("email", email)
        }

        // Delivery is left to the Mixpanel client; this method neither waits for nor reports any
        // result.
        BacktrackApp.mixpanelAPI.track(eventName, propertiesJson)
    }
}
