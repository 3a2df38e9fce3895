package com.example.mylibrary.example

import android.content.pm.PackageManager
import android.os.Looper
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakePermissionController
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.mylibrary.api.ApiClient
import com.example.mylibrary.stubs.AndroidKeyStoreProvider
import com.example.mylibrary.stubs.HealthDataApiStandIn
import com.example.mylibrary.stubs.ShadowHealthConnectClient
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * Runs ExampleActivity under Robolectric (not a test: `mvn test` leaves it out; the README names
 * the command). This is the device's part: the stand-ins play Health Connect with the day's steps,
 * the Keystore and the health-data API, WorkManager starts as an app's start-up starts it, and the
 * user grants what the permission screen asks.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        // setExpiredTime in onCreate queues work, so WorkManager has to exist before the activity
        // is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        // Nothing is granted at first, so the grant below is what lets the read go ahead.
        val permissions = FakePermissionController(false)
        val healthConnect = ShadowHealthConnectClient.install(permissions = permissions)
        val now = Instant.now()
        runBlocking {
            // Both records fall inside the activity's 24-hour window: 4200 and 1800 steps.
            healthConnect.insertRecords(listOf(
                StepsRecord(now.minus(Duration.ofHours(3)), ZoneOffset.UTC, now.minus(Duration.ofHours(2)), ZoneOffset.UTC, 4200, Metadata.manualEntry()),
                StepsRecord(now.minus(Duration.ofMinutes(50)), ZoneOffset.UTC, now.minus(Duration.ofMinutes(20)), ZoneOffset.UTC, 1800, Metadata.manualEntry()),
            ))
        }
        ApiClient.customBaseUrl = HealthDataApiStandIn.start().url

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.submitTodaysSteps("M-1001")

        // The grant goes into the fake controller before the result is delivered, so the callback
        // sees the steps permission as held.
        val request = shadowOf(activity).lastRequestedPermission
        permissions.grantPermissions(request.requestedPermissions.toSet())
        val results = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        // Runs the work that was posted to the main thread, including the read and the submit.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
