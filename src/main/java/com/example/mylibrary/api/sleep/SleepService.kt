/*
 * Retrofit API for submitting sleep health data as a suspending POST.
 */
package com.example.mylibrary.api.sleep

import com.example.mylibrary.api.request.HealthDataRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface SleepService {
    /**
     * Because the result is wrapped in Response, non-2xx statuses come back rather than throw; the
     * member id travels as the membership-no query parameter.
     */
    @POST("/vitality/core/v2/devices/submit-health-data")
    suspend fun submitSleepData(
        @Query("membership-no") memberId: String,
        @Body request: HealthDataRequest
    ): Response<Any>
}
