package com.example.mylibrary.healthconnect

import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZonedDateTime

/**
 * One exercise session with the steps, distance and heart rate aggregated over its window.
 */
data class ExerciseSessionData(
    val uid: String,
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val exerciseType: String?,
    val model: String?,
    val manufacturer: String?,
    val steps: Long? = null,
    val totalDistance: Length? = null,
    val minHeartRate: Long? = null,
    val maxHeartRate: Long? = null,
    val heartRateAvg: Long? = null,
    val lastModifiedTime: Instant,
    val sourceAppInfo: HealthConnectAppInfo? = null,
    val notes: String? = null,
)
