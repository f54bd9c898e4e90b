/*
 * Sets up the process on launch. It stores the Application and the analytics client in the
 * companion, registers the recording notification channel, and schedules the upload worker.
 * instance must be set before apiService is first read, because the lazy Retrofit client takes its
 * base URL through it. Application.onCreate runs before any activity or service is created, so
 * that order holds for them.
 */
package com.bellebex.backtrack.app

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bellebex.backtrack.R
import com.bellebex.backtrack.audiorecorder.service.AudioRecorderService
import com.bellebex.backtrack.network.api.ApiService
import com.bellebex.backtrack.recordinguploader.worker.UploadRecordingWorker
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the app-wide singletons, creates the recording notification channel and schedules the
 * retry of failed uploads, which nothing else starts.
 */
class BacktrackApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        mixpanelAPI = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), false)

        // IMPORTANCE_LOW keeps the recording notification silent. Creating an existing channel
        // again leaves it as it is, so this can run on every launch.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(
                AudioRecorderService.NOTIFICATION_CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW
            ).setName(getString(R.string.app_name)).build()
        )

        // 15 minutes is the shortest period WorkManager accepts. The worker runs only while a
        // network is connected.
        val uploadRequest =
            PeriodicWorkRequest.Builder(UploadRecordingWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
        // KEEP leaves a job already scheduled under this name untouched, so each launch does not
        // reset its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            UPLOAD_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, uploadRequest
        )
    }

    companion object {
        private const val UPLOAD_WORK_NAME = "upload_failed_recordings"

        lateinit var instance: BacktrackApp
        lateinit var mixpanelAPI: MixpanelAPI

        /**
         * Built on first use. The trailing slash is appended because Retrofit requires a base URL
         * that ends in /.
         */
        val apiService: ApiService by lazy {
            Retrofit.Builder()
                .baseUrl(instance.getString(R.string.api_base_url) + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
