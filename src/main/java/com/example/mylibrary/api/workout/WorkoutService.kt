/*
 * Retrofit declaration for workout uploads, sharing the steps endpoint and request type; returning
 * Response lets callers check non-2xx statuses instead of catching exceptions.
 */
package com.example.mylibrary.api.workout

import com.example.mylibrary.api.request.HealthDataRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface WorkoutService {

    @POST("/vitality/core/v2/devices/submit-health-data")
    suspend fun submitWorkoutData(
        @Query("membership-no") memberId: String,
        @Body request: HealthDataRequest
    ): Response<Any>
}
