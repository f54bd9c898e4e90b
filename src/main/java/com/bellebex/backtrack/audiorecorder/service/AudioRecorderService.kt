/*
 * Runs audio recording as a bound foreground service controlled by start and stop intent actions.
 * A start command shows a notification, moves the service to the foreground, starts the recorder
 * and launches a coroutine that posts elapsed seconds to LiveData. A stop command leaves the
 * foreground, stops the recorder and ends the service, which also ends the counting loop. Bound
 * clients get the service instance through the local binder so they can observe the elapsed time.
 */
package com.bellebex.backtrack.audiorecorder.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bellebex.backtrack.R
import com.bellebex.backtrack.audiorecorder.BacktrackAudioRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioRecorderService : Service() {
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): AudioRecorderService = this@AudioRecorderService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Created on first use, so a stop that arrives before any start still builds a recorder before
     * stopping it.
     */
    private val recorder by lazy { BacktrackAudioRecorder(applicationContext) }

    /**
     * Holds whole seconds elapsed in the current recording; it has no value until the first tick.
     */
    private val _recordingElapsedTime = MutableLiveData<Int>()
    val recordingElapsedTime: LiveData<Int> = _recordingElapsedTime

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        // Intents that are null or have an unknown action are ignored, and the base class's
        // default start mode is returned in every case.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun start() {
        val notification = NotificationCompat
            .Builder(
                applicationContext,
                NOTIFICATION_CHANNEL_ID
            )
            .setSmallIcon(R.drawable.ic_launcher_notification)
            .setContentTitle("Running")
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
        // Called before recorder.start so the service is already in the foreground when capture
        // begins.
        startForeground(1, notification)

        recorder.start()

        // Publishes the elapsed recording time once per second while recording
        CoroutineScope(Dispatchers.IO).launch {
            var elapsedTimeInSeconds = 0
            // The loop exits once isRecording is false, so stop() also ends publishing. For
            // example, the first value posted is 1, one second after the start.
            while (recorder.isRecording()) {
                delay(1_000)
                elapsedTimeInSeconds++
                _recordingElapsedTime.postValue(elapsedTimeInSeconds)
            }
        }
    }

    private fun stop() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        recorder.stop()
        stopSelf()
    }

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val NOTIFICATION_CHANNEL_ID = "backtrack_channel"
    }
}
