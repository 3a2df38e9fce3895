/*
 * Plain value holder for one exercise session: its time span, descriptive text, source device and
 * originating app.
 */
package com.example.mylibrary.healthconnect

import java.time.ZonedDateTime

data class ExerciseSession(
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val id: String,
    val title: String?,
    val notes: String?,
    val model: String?,
    val manufacturer: String?,
    val exerciseType: String?,
    val sourceAppInfo: HealthConnectAppInfo?
)
