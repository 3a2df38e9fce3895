/*
 * Exercises VitalityManager's Health Connect reads and writes against a FakeHealthConnectClient
 * installed before init. Records sit at minutes after a fixed instant with a +02:00 offset. Each
 * read range takes in some records and leaves others out. The checks cover how each session
 * aggregates only its own window, how sleep stages become hours slept and how permissions are
 * matched.
 */
package com.example.mylibrary.healthconnect

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.units.Length
import com.example.mylibrary.VitalityManager
import com.example.mylibrary.stubs.ShadowHealthConnectClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class HealthConnectJobsTest {

    /**
     * Times read back keep this offset: at(0), which is 06:00Z, comes back as 08:00+02:00.
     */
    private val offset = ZoneOffset.ofHours(2)
    private val base = Instant.parse("2026-03-01T06:00:00Z")
    private lateinit var client: FakeHealthConnectClient

    private fun at(minutes: Long): Instant = base.plus(Duration.ofMinutes(minutes))

    @Before
    fun setUp() {
        // Installed before init so the manager reads and writes this client.
        client = ShadowHealthConnectClient.install()
        VitalityManager.init(RuntimeEnvironment.getApplication())
    }

    private fun insert(vararg records: androidx.health.connect.client.records.Record): List<String> =
        runBlocking { client.insertRecords(records.toList()).recordIdsList }

    private fun steps(from: Long, to: Long, count: Long) =
        StepsRecord(at(from), offset, at(to), offset, count = count, metadata = Metadata.manualEntry())

    private fun distance(from: Long, to: Long, meters: Double) =
        DistanceRecord(at(from), offset, at(to), offset, distance = Length.meters(meters), metadata = Metadata.manualEntry())

    /**
     * A one-minute record holding one sample at its start.
     */
    private fun heartRate(minute: Long, bpm: Long) = HeartRateRecord(
        at(minute), offset, at(minute + 1), offset, listOf(HeartRateRecord.Sample(at(minute), bpm)), Metadata.manualEntry()
    )

    private fun exercise(from: Long, to: Long): List<String> = runBlocking {
        VitalityManager.writeExerciseSession(at(from).atZone(offset), at(to).atZone(offset))
    }

    @Test
    fun exerciseSessionIsWrittenReadAndDeleted() = runBlocking {
        val start = at(0).atZone(offset)
        val ids = VitalityManager.writeExerciseSession(start, start.plusMinutes(30))

        val sessions = VitalityManager.readExerciseSessions(at(-60), at(60))

        assertEquals(1, sessions.size)
        val session = sessions.single()
        assertEquals(ids.single(), session.id)
        // The start comes back equal to what was written, offset included.
        assertEquals(start, session.startTime)
        assertEquals(start.plusMinutes(30), session.endTime)
        assertEquals("running", session.exerciseType)
        // Written sessions are running sessions whose title begins with My Run #.
        assertTrue(session.title!!.startsWith("My Run #"))

        VitalityManager.deleteExerciseSession(session.id)
        assertTrue(VitalityManager.readExerciseSessions(at(-60), at(60)).isEmpty())
    }

    @Test
    fun eachExerciseSessionAggregatesOnlyItsOwnWindow() = runBlocking {
        // Morning covers minutes 0–60 and evening 600–660; both are matched by uid below.
        val (morning) = exercise(0, 60)
        val (evening) = exercise(600, 660)
        // Morning window: steps 1000 + 500, distance 1200 m, heart rate 60, 70 and 68. Evening
        // window: steps 42, heart rate 80, no distance.
        insert(
            steps(10, 20, 1000), steps(30, 40, 500), distance(10, 40, 1200.0),
            heartRate(15, 60), heartRate(45, 70), heartRate(50, 68),
            steps(610, 620, 42), heartRate(630, 80),
        )

        val sessions = VitalityManager.readAssociatedExerciseSessionRecords(at(-60), at(700))
            .associateBy { it.uid }

        val first = sessions.getValue(morning)
        assertEquals(1500L, first.steps)
        assertEquals(1200.0, first.totalDistance!!.inMeters, 0.001)
        assertEquals(60L, first.minHeartRate)
        assertEquals(70L, first.maxHeartRate)
        // (60 + 70 + 68) / 3 = 66.
        assertEquals(66L, first.heartRateAvg)
        assertEquals("running", first.exerciseType)

        val second = sessions.getValue(evening)
        assertEquals(42L, second.steps)
        // With no distance record in its window the total is null, not zero.
        assertEquals(null, second.totalDistance)
        assertEquals(80L, second.heartRateAvg)
    }

    @Test
    fun sleepSessionsComeNewestFirstWithStagesAndHoursSlept() = runBlocking {
        // Light 90 min, out of bed 30, deep 45 and unknown 15, filling the 180-minute session.
        val stages = listOf(
            SleepSessionRecord.Stage(at(0), at(90), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(90), at(120), SleepSessionRecord.STAGE_TYPE_OUT_OF_BED),
            SleepSessionRecord.Stage(at(120), at(165), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(at(165), at(180), SleepSessionRecord.STAGE_TYPE_UNKNOWN),
        )
        insert(
            SleepSessionRecord(at(0), offset, at(180), offset, Metadata.manualEntry(), title = "night", stages = stages),
            SleepSessionRecord(at(-1440), offset, at(-1000), offset, Metadata.manualEntry(), title = "night before"),
        )

        val sessions = VitalityManager.readSleepSessions(at(-2000), at(200))

        // Newest first: the session starting at base comes before the one a day earlier.
        assertEquals(listOf("night", "night before"), sessions.map { it.title })
        val night = sessions.first()
        assertEquals(Duration.ofMinutes(180), night.duration)
        assertEquals(4, night.stages.size)
        // The first stage runs from 06:00Z to 07:30Z, shown as 08:00 - 09:30 in the record's
        // +02:00, with its type as a lowercase name.
        assertEquals(SleepStageData("08:00 - 09:30", "light"), night.sleepStages.first())
        assertEquals(listOf("light", "out_of_bed", "deep", "unknown"), night.sleepStages.map { it.stage })
        // Out-of-bed time is left out: 90 + 45 + 15 = 150 minutes, which is 2.5 hours.
        assertEquals(2.5f, night.hoursSlept, 0.001f)
        // A session written without stages has an empty list.
        assertTrue(sessions[1].stages.isEmpty())
    }

    @Test
    fun stepsAndDistanceAreReadOnlyInsideTheRange() = runBlocking {
        val (stepsId) = insert(steps(0, 10, 250))
        val (distanceId) = insert(distance(0, 10, 300.0))
        // Minutes 120–130 fall outside the read range, so these records must not come back.
        insert(steps(120, 130, 999), distance(120, 130, 999.0))

        // The range from -5 to 60 minutes holds only the first steps record.
        val stepsData = VitalityManager.readStepsSessionData(at(-5), at(60)).single()
        assertEquals(stepsId, stepsData.id)
        assertEquals(250L, stepsData.count)
        assertEquals(at(0).atZone(offset), stepsData.startTime)
        // lastModifiedTime is copied from the stored record's metadata.
        assertEquals(client.readRecord(StepsRecord::class, stepsId).record.metadata.lastModifiedTime, stepsData.lastModifiedTime)

        val distanceData = VitalityManager.readDistanceSessionData(at(-5), at(60)).single()
        assertEquals(distanceId, distanceData.id)
        assertEquals(300.0, distanceData.distanceInMeters(), 0.001)
    }

    @Test
    fun permissionsAreCheckedAgainstTheGrantedSet() = runBlocking {
        // Starts with nothing granted, so each permission is added by hand.
        val permissions = FakePermissionController(false)
        ShadowHealthConnectClient.install(permissions = permissions)
        // Calls init again so the manager uses the client just installed with this controller.
        VitalityManager.init(RuntimeEnvironment.getApplication())
        val readSteps = HealthPermission.getReadPermission(StepsRecord::class)
        val readSleep = HealthPermission.getReadPermission(SleepSessionRecord::class)
        permissions.grantPermission(readSteps)

        assertTrue(VitalityManager.hasAllPermissions(setOf(readSteps)))
        // True only when every requested permission is granted; one missing read makes it false.
        assertFalse(VitalityManager.hasAllPermissions(setOf(readSteps, readSleep)))
        // A HealthConnectManager built directly sees the same grants.
        val manager = HealthConnectManager(RuntimeEnvironment.getApplication())
        assertTrue(manager.hasPermission(readSteps))
        assertFalse(manager.hasPermission(readSleep))
    }
}
