/*
 * Holds one mindfulness session's time range, recording device, optional heart-rate summary,
 * modification time and optional source app, as a plain immutable value.
 */
package com.example.mylibrary.healthconnect

import java.time.Instant
import java.time.ZonedDateTime

data class MindfulnessSessionData(
    val uid: String,
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val model: String?,
    val manufacturer: String?,
    val minHeartRate: Long? = null,
    val maxHeartRate: Long? = null,
    val avgHeartRate: Long? = null,
    val lastModifiedTime: Instant,
    val sourceAppInfo: HealthConnectAppInfo? = null,
)
