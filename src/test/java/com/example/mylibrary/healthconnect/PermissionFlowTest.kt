/*
 * Robolectric tests of the library's Health Connect permission flow, run through a host activity
 * that sets up VitalityManager the way an app would. Each test installs a Health Connect SDK
 * status with ShadowHealthConnectClient before it builds the activity. It then calls
 * launchHealthConnect or openHealthConnectSettings and checks what Robolectric's shadows recorded:
 * the last permission request, the latest alert dialog or the next started activity. Permission
 * results and dialog clicks are followed by idling the main looper, so that work posted to it runs
 * before the assertions.
 */
package com.example.mylibrary.healthconnect

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import com.example.mylibrary.R
import com.example.mylibrary.VitalityManager
import com.example.mylibrary.stubs.ShadowHealthConnectClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionFlowTest {

    /** An app's activity, as the library asks: init and registerForActivityResult in onCreate. */
    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
            // theme to build its window and throws without one.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
            VitalityManager.init(this)
            VitalityManager.registerForActivityResult(this)
        }
    }

    private val readSteps = HealthPermission.getReadPermission(StepsRecord::class)
    private val readSleep = HealthPermission.getReadPermission(SleepSessionRecord::class)

    /**
     * Installs the status first, so the shadow already answers with it when onCreate runs; setup()
     * then takes the activity through create, start and resume.
     */
    private fun startHost(status: Int): HostActivity {
        ShadowHealthConnectClient.install(status)
        return Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    @Test
    fun availablePermissionRequestHandsTheGrantedSetToTheCallback() {
        val activity = startHost(HealthConnectClient.SDK_AVAILABLE)
        var granted: Set<String>? = null

        VitalityManager.launchHealthConnect(activity, setOf(readSteps, readSleep)) { granted = it }

        // Robolectric records the activity's last requestPermissions call, and the library's
        // request must name exactly the permissions that were passed in.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(readSteps, readSleep), request.requestedPermissions.toSet())
        // The permission screen's answer: steps allowed, sleep denied.
        val results = request.requestedPermissions.map {
            // Results are built in the order of requestedPermissions, so each result matches the
            // permission at the same index.
            if (it == readSteps) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        // Delivers the answer as the system would after the permission screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()

        // Only the granted permission reaches the callback; the denied one is left out.
        assertEquals(setOf(readSteps), granted)
    }

    /**
     * Checks the message of the newest dialog, clicks its positive button and returns the intent
     * that the click started, or null if none was started.
     */
    private fun clickDialogButton(activity: HostActivity, message: String): Intent {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun unavailableAndUpdateRequiredShowTheirDialogs() {
        val unavailable = startHost(HealthConnectClient.SDK_UNAVAILABLE)
        VitalityManager.launchHealthConnect(unavailable, setOf(readSteps)) {}
        // The expected text formats the resource with 27, so a change to that argument or to the
        // string breaks this match.
        val guides = clickDialogButton(unavailable, unavailable.getString(R.string.not_supported_description, 27))
        assertEquals(Intent.ACTION_VIEW, guides.action)
        assertEquals(Uri.parse(unavailable.getString(R.string.health_connect_url)), guides.data)

        // A second host activity, because install replaces both the status and the client.
        val outdated = startHost(HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
        VitalityManager.launchHealthConnect(outdated, setOf(readSteps)) {}
        val market = clickDialogButton(outdated, outdated.getString(R.string.not_installed_description))
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(
            "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding",
            market.data.toString()
        )

        // Back from the store with the provider updated, the same launch asks for the permissions.
        ShadowHealthConnectClient.install(HealthConnectClient.SDK_AVAILABLE)
        // The activity is not rebuilt, so this passes only if the status is read again at each
        // launch rather than kept from init.
        VitalityManager.launchHealthConnect(outdated, setOf(readSteps)) {}
        assertEquals(listOf(readSteps), shadowOf(outdated).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun settingsOpenOnlyWhenHealthConnectIsAvailableAndInstalled() {
        val available = startHost(HealthConnectClient.SDK_AVAILABLE)
        HealthConnectManager(available).openHealthConnectSettings(available)
        // Even with Health Connect available, nothing opens while no Health Connect launcher
        // activity can be resolved.
        assertNull(shadowOf(available).nextStartedActivity)

        val launcher = ComponentName("com.google.android.apps.healthdata", "com.google.android.apps.healthdata.Home")
        val packages = shadowOf(available.packageManager)
        // Registers a MAIN/LAUNCHER activity for the Health Connect package, so that a launch
        // intent for it resolves.
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        HealthConnectManager(available).openHealthConnectSettings(available)
        assertEquals(launcher, shadowOf(available).nextStartedActivity.component)

        val unavailable = startHost(HealthConnectClient.SDK_UNAVAILABLE)
        // The launcher added above stays in the application's package manager, so this checks that
        // the unavailable status alone stops the launch.
        HealthConnectManager(unavailable).openHealthConnectSettings(unavailable)
        assertNull(shadowOf(unavailable).nextStartedActivity)
    }
}
