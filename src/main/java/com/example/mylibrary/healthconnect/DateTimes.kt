package com.example.mylibrary.healthconnect

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * The time in the offset that the record holds, or in this device's zone when it holds none.
 */
fun dateTimeWithOffsetOrDefault(time: Instant, offset: ZoneOffset?): ZonedDateTime =
    ZonedDateTime.ofInstant(time, offset ?: ZoneId.systemDefault())
