/*
 * Retrofit declaration that posts step data as a health-data request body, tagged with the
 * member's membership number as a query parameter.
 */
package com.example.mylibrary.api.steps

import com.example.mylibrary.api.request.HealthDataRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface StepsService {

    @POST("/vitality/core/v2/devices/submit-health-data")
    suspend fun submitStepsData(
        @Query("membership-no") memberId: String, @Body request: HealthDataRequest
    ): Response<Any>
}
