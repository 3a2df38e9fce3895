/*
 * One Health Connect steps record: its times in their own offset, record id, step count, device
 * model and maker, and last change time.
 */
package com.example.mylibrary.healthconnect

import java.time.Instant
import java.time.ZonedDateTime

data class StepsSessionData(
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val id: String,
    val count: Long?,
    val model: String?,
    val manufacturer: String?,
    val lastModifiedTime: Instant,
    val sourceAppInfo: HealthConnectAppInfo? = null
)
