/*
 * onCreate keeps a fixed order: init, then result registration, then the two tokens and an expiry
 * 3,600,000 ms (one hour) after now, then a printout of the tokens read back. submitTodaysSteps
 * does all of its work inside the launchHealthConnect callback. That callback blocks its thread
 * while it reads and submits the steps.
 */
package com.example.mylibrary.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import com.example.mylibrary.VitalityManager
import com.example.mylibrary.api.response.ErrorResponse
import com.example.mylibrary.api.response.HealthDataResponse
import com.example.mylibrary.api.response.OnResponse
import kotlinx.coroutines.runBlocking
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * What an app that uses the library does: init and register in onCreate, keep the member's token
 * and its expiry, ask for Health Connect permissions, then read and submit the day's steps.
 */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity needs a Theme.AppCompat descendant. The theme is set before
        // super.onCreate so it is in place when the activity is created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        VitalityManager.init(this)
        // Done in onCreate, before submitTodaysSteps can call launchHealthConnect.
        VitalityManager.registerForActivityResult(this)

        VitalityManager.encryptToken(this, "example-access-token")
        VitalityManager.encryptRefreshToken(this, "example-refresh-token")
        VitalityManager.setExpiredTime(this, System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1))
        println("Stored token: ${VitalityManager.getToken()}, refresh token: ${VitalityManager.getRefreshToken()}")
    }

    fun submitTodaysSteps(memberId: String) {
        val permissions = setOf(HealthPermission.getReadPermission(StepsRecord::class))
        VitalityManager.launchHealthConnect(this, permissions) { granted ->
            println("Granted permissions: $granted")
            // This returns from the callback only, not from submitTodaysSteps. A partial grant
            // skips both the read and the submit.
            if (!granted.containsAll(permissions)) return@launchHealthConnect
            val end = Instant.now()
            // A rolling 24-hour window, not the calendar day: at 10:00 it starts at 10:00 the day
            // before.
            val start = end.minus(Duration.ofDays(1))
            runBlocking {
                val steps = VitalityManager.readStepsSessionData(start, end)
                println("Steps read: ${steps.map { "${it.count} (${it.startTime} - ${it.endTime})" }}")
                // Given the same window, not the list read above, which is only printed.
                VitalityManager.submitStepsData(memberId, start, end, object : OnResponse<HealthDataResponse> {
                    override fun onSuccess(response: HealthDataResponse) {
                        println("API answer: ${response.message}")
                    }

                    override fun onFail(errorResponse: ErrorResponse) {
                        println("API refused: ${errorResponse.reasonCode} ${errorResponse.reason}")
                    }
                })
            }
        }
    }
}
