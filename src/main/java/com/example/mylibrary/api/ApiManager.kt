/*
 * Sends workout, sleep and step readings for a member to the matching Retrofit services through
 * the shared ApiClient. Each call wraps the readings, the default header and this device's details
 * into one HealthDataRequest. It then returns the raw Retrofit response, leaving the caller to
 * check the status. All three are suspend functions, so they must be called from a coroutine.
 */
package com.example.mylibrary.api

import android.content.Context
import com.example.mylibrary.api.request.Device
import com.example.mylibrary.api.request.Header
import com.example.mylibrary.api.request.HealthDataRequest
import com.example.mylibrary.api.request.Reading
import com.example.mylibrary.api.sleep.SleepService
import com.example.mylibrary.api.steps.StepsService
import com.example.mylibrary.api.workout.WorkoutService
import retrofit2.Response

object ApiManager {

    suspend fun submitWorkoutData(context: Context, memberId: String, readings: List<Reading>): Response<Any> {
        val service = ApiClient.instance.get(WorkoutService::class.java)
        val header = Header.getDefault()
        // Device details are rebuilt from the context and Build fields on every call rather than
        // cached.
        val device = Device.getInstance(context)
        val requestBody = HealthDataRequest(header, device, readings)
        return service.submitWorkoutData(memberId, requestBody)
    }

    suspend fun submitSleepData(context: Context, memberId: String, readings: List<Reading>): Response<Any> {
        val service = ApiClient.instance.get(SleepService::class.java)
        val header = Header.getDefault()
        val device = Device.getInstance(context)
        val requestBody = HealthDataRequest(header, device, readings)
        return service.submitSleepData(memberId, requestBody)
    }

    suspend fun submitStepsData(context: Context, memberId: String, readings: List<Reading>): Response<Any> {
        val service = ApiClient.instance.get(StepsService::class.java)
        val header = Header.getDefault()
        val device = Device.getInstance(context)
        val requestBody = HealthDataRequest(header, device, readings)
        return service.submitStepsData(memberId, requestBody)
    }
}
