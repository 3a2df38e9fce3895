package com.example.mylibrary.utils

import android.content.Context
import com.example.mylibrary.encrypt.EncryptManager
import com.example.mylibrary.healthconnect.dateTimeWithOffsetOrDefault
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

object TimeUtils {

    /**
     * No offset in the text: the wall time of the value's own zone. For example, 06:00Z at +02:00
     * becomes "2026-03-01T08:00:00".
     */
    private const val UPLOAD_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val DISPLAY_TIME_PATTERN = "HH:mm"

    /**
     * How long a refreshed access token stays valid.
     */
    private val DEFAULT_TOKEN_LIFETIME = TimeUnit.HOURS.toMillis(1)

    /**
     * The current time on this device, read anew on every call.
     */
    val uploadDate: String
        get() = formatTime(ZonedDateTime.now(), UPLOAD_DATE_PATTERN)

    /**
     * The output uses the zone the value carries; it is never converted.
     */
    fun formatTime(time: ZonedDateTime, pattern: String): String =
        DateTimeFormatter.ofPattern(pattern).format(time)

    /**
     * An instant is shown in this device's zone.
     */
    fun formatTime(time: Instant, pattern: String): String =
        formatTime(time.atZone(ZoneId.systemDefault()), pattern)

    /**
     * Epoch milliseconds at which a token refreshed now expires.
     */
    fun getDefaultExpiredTime(): Long = System.currentTimeMillis() + DEFAULT_TOKEN_LIFETIME

    /**
     * Epoch milliseconds, shown in this device's zone. In UTC, 0 is "1970-01-01 00:00:00".
     */
    fun getDateTimeText(time: Long): String =
        formatTime(Instant.ofEpochMilli(time), DATE_TIME_PATTERN)

    /**
     * "HH:mm - HH:mm", each end in its own offset, or in this device's zone when it has none.
     */
    fun formatDisplayTimeStartEnd(
        startTime: Instant,
        startZoneOffset: ZoneOffset?,
        endTime: Instant,
        endZoneOffset: ZoneOffset?
    ): String {
        val start = formatTime(dateTimeWithOffsetOrDefault(startTime, startZoneOffset), DISPLAY_TIME_PATTERN)
        val end = formatTime(dateTimeWithOffsetOrDefault(endTime, endZoneOffset), DISPLAY_TIME_PATTERN)
        return "$start - $end"
    }

    /**
     * Milliseconds from now until the stored expiry time; zero once it has passed.
     */
    fun calculateDelayTime(context: Context): Long =
        (EncryptManager.getExpiredTime(context) - System.currentTimeMillis()).coerceAtLeast(0)

    /**
     * A span of milliseconds as "HH:mm:ss".
     */
    fun getTimeText(time: Long): String {
        // Milliseconds below one second are dropped, and hours do not wrap at 24. For example,
        // 90_061_000 ms gives "25:01:01".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time)
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }
}
