/*
 * Holds one sleep session with its raw stage records and derives display data from them. The stage
 * list feeds two computed properties: per-stage display rows and total hours slept. The isExpanded
 * flag is the only mutable state, and it is not part of equality.
 */
package com.example.mylibrary.healthconnect

import androidx.health.connect.client.records.SleepStageRecord
import com.example.mylibrary.utils.TimeUtils
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

data class SleepSessionData(
    val uid: String,
    val title: String?,
    val notes: String?,
    val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val model: String?,
    val manufacturer: String?,
    val duration: Duration?,
    val stages: List<SleepStageRecord> = listOf(),
    val lastModifiedTime: Instant,
    val sourceAppInfo: HealthConnectAppInfo? = null,
) {
    /** Is UI expanded or not. */
    var isExpanded = false

    /**
     * Rebuilt on every access. A stage code missing from the library map shows as "unknown".
     */
    val sleepStages: List<SleepStageData>
        get() = stages.map {
            SleepStageData(
                time = TimeUtils.formatDisplayTimeStartEnd(
                    it.startTime,
                    it.startZoneOffset,
                    it.endTime,
                    it.endZoneOffset,
                ),
                stage = SleepStageRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage]
                    ?: "unknown",
            )
        }

    /**
     * Each stage's whole minutes are truncated separately, and out-of-bed stages are skipped. For
     * example, stages of 90 and 30 minutes give 120 / 60 = 2.0. An empty list gives 0.0.
     */
    val hoursSlept: Float
        get() = stages.filter { it.stage != SleepStageRecord.STAGE_TYPE_OUT_OF_BED }
            .sumOf { it.startTime.until(it.endTime, ChronoUnit.MINUTES) }
            .let { it / 60f }
}
