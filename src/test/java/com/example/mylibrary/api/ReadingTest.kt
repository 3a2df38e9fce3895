/*
 * Builds Reading objects from session data and checks the JSON tree Gson makes of them, with no
 * device, Health Connect or server involved. Both tests use a 45-minute window starting at 07:00
 * in +02:00.
 */
package com.example.mylibrary.api

import androidx.health.connect.client.units.Length
import com.example.mylibrary.api.request.Reading
import com.example.mylibrary.healthconnect.ExerciseSessionData
import com.example.mylibrary.healthconnect.MindfulnessSessionData
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

class ReadingTest {

    /**
     * Times are sent as wall-clock text in their own offset: 07:00 here, not the 05:00 of UTC.
     */
    private val start = ZonedDateTime.of(2026, 3, 1, 7, 0, 0, 0, ZoneOffset.ofHours(2))
    private val end = start.plusMinutes(45)

    /**
     * The keys checked below are the ones Gson writes for Reading.
     */
    private fun json(reading: Reading): JsonObject =
        Gson().toJsonTree(reading).asJsonObject

    @Test
    fun exerciseSessionIsSentWithItsTimesAndDistanceInMeters() {
        val data = ExerciseSessionData(
            uid = "session-1",
            startTime = start,
            endTime = end,
            exerciseType = "running",
            model = "Pixel",
            manufacturer = "Maker",
            totalDistance = Length.kilometers(5.5),
            lastModifiedTime = Instant.parse("2026-03-01T06:00:00Z"),
            notes = "easy",
        )

        val body = json(Reading.from(data))

        assertEquals("2026-03-01T07:00:00", body["startTime"].asString)
        assertEquals("2026-03-01T07:45:00", body["endTime"].asString)
        assertEquals("session-1", body["partnerReadingId"].asString)
        assertEquals("running", body["readingType"].asString)
        // dataCategory and integrity are checked against Reading's own constants, not literals.
        assertEquals(Reading.ROUTINE, body["dataCategory"].asString)
        assertEquals(Reading.VERIFIED, body["integrity"].asString)
        val workout = body["workout"].asJsonObject
        // No intensity is passed in, yet General is sent.
        assertEquals("General", workout["intensity"].asString)
        assertEquals("METERS", workout["distance"].asJsonObject["unitOfMeasurement"].asString)
        // 5.5 km goes out as 5500 m.
        assertEquals(5500.0, workout["distance"].asJsonObject["value"].asDouble, 0.001)
    }

    @Test
    fun mindfulnessHeartRateIsSentAsAvgMinMax() {
        val data = MindfulnessSessionData(
            uid = "calm",
            startTime = start,
            endTime = end,
            model = null,
            manufacturer = null,
            minHeartRate = 52,
            avgHeartRate = 60,
            lastModifiedTime = Instant.parse("2026-03-01T06:00:00Z"),
        )

        // Heart rate sits under workout.heartRate.avgMinMax.
        val heartRate = json(Reading.from(data))["workout"].asJsonObject["heartRate"].asJsonObject
        val avgMinMax = heartRate["avgMinMax"].asJsonObject

        assertEquals(60, avgMinMax["average"].asLong)
        // No maximum was passed, and the maximum sent is 0.
        assertEquals(0, avgMinMax["maximum"].asLong)
        assertEquals(52, avgMinMax["minimum"].asLong)
    }
}
