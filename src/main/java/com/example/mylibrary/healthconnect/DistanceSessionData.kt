/*
 * Holds one distance record read from Health Connect, with its source device and app details.
 */
package com.example.mylibrary.healthconnect

import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZonedDateTime

data class DistanceSessionData(
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val id: String,
    val distance: Length?,
    val model: String?,
    val manufacturer: String?,
    val lastModifiedTime: Instant,
    val sourceAppInfo: HealthConnectAppInfo? = null
) {
    /**
     * A null distance yields 0.0, so callers can sum records without null checks.
     */
    fun distanceInMeters(): Double {
        return distance?.inMeters ?: 0.0
    }
}
