/*
 * Each test inserts Health Connect records at fixed minutes after one instant and calls a
 * VitalityManager submit method for a window around them. It then checks the JSON that
 * HealthDataApiStandIn recorded for that member. setUp stores the token and sets
 * ApiClient.customBaseUrl before any submit, because the request carries that token and goes to
 * that base URL. Answers come back through OnResponse, which submit turns into a return value.
 */
package com.example.mylibrary.api

import android.content.Context
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Length
import com.example.mylibrary.VitalityManager
import com.example.mylibrary.api.response.ErrorResponse
import com.example.mylibrary.api.response.HealthDataResponse
import com.example.mylibrary.api.response.OnResponse
import com.example.mylibrary.encrypt.EncryptManager
import com.example.mylibrary.stubs.AndroidKeyStoreProvider
import com.example.mylibrary.stubs.HealthDataApiStandIn
import com.example.mylibrary.stubs.ShadowHealthConnectClient
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {

    /**
     * Records carry +02:00, and times sent in the record's offset read two hours past UTC: at(10),
     * which is 06:10Z, is sent as 08:10:00.
     */
    private val offset = ZoneOffset.ofHours(2)
    /**
     * Fixed, so the expected time strings can be written out in full.
     */
    private val base = Instant.parse("2026-03-01T06:00:00Z")
    private lateinit var context: Context
    private lateinit var client: FakeHealthConnectClient
    private lateinit var api: HealthDataApiStandIn

    /**
     * Negative minutes reach before base; at(-60) and at(60) bound most submit windows.
     */
    private fun at(minutes: Long): Instant = base.plus(Duration.ofMinutes(minutes))

    @Before
    fun setUp() {
        // Installed before init and encryptToken, which store the token.
        AndroidKeyStoreProvider.install()
        // EncryptManager keeps its preferences for the life of the process; each test has a new app.
        EncryptManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        context = RuntimeEnvironment.getApplication()
        // Records inserted through this client are the ones VitalityManager reads in these tests.
        client = ShadowHealthConnectClient.install()
        VitalityManager.init(context)
        // Every Authorization header must carry this value, as Bearer token-abc.
        VitalityManager.encryptToken(context, "token-abc")
        api = HealthDataApiStandIn.start()
        // A set customBaseUrl overrides the environment's host, as the last test checks.
        ApiClient.customBaseUrl = api.url
    }

    /**
     * single() fails unless exactly one id comes back for the one record.
     */
    private fun insert(record: Record): String =
        runBlocking { client.insertRecords(listOf(record)).recordIdsList.single() }

    /** Runs a submit as an app does and returns the success message or the ErrorResponse. */
    private fun submit(call: suspend (OnResponse<HealthDataResponse>) -> Unit): Any? {
        var result: Any? = null
        runBlocking {
            call(object : OnResponse<HealthDataResponse> {
                override fun onSuccess(response: HealthDataResponse) {
                    result = response.message
                }

                override fun onFail(errorResponse: ErrorResponse) {
                    result = errorResponse
                }
            })
        }
        return result
    }

    /**
     * Fails unless the member has exactly one submission holding exactly one reading.
     */
    private fun reading(member: String): JsonObject = api.submissionsOf(member).single().readings.single()

    @Test
    fun workoutIsSubmittedWithTheBearerTokenHeaderAndDevice() {
        val id = runBlocking { VitalityManager.writeExerciseSession(at(0).atZone(offset), at(30).atZone(offset)) }.single()
        // This record lies inside the 0–30 minute session, so its 4000 m become the workout
        // distance.
        insert(DistanceRecord(at(5), offset, at(25), offset, Length.meters(4000.0), Metadata.manualEntry()))

        val message = submit { VitalityManager.submitWorkoutData("M-workout", at(-60), at(60), it) }

        assertEquals("{membershipNo=M-workout, readingsReceived=1.0}", message)
        val submission = api.submissionsOf("M-workout").single()
        assertEquals("Bearer token-abc", submission.authorization)
        val header = submission.body["header"].asJsonObject
        assertEquals(7, header["tenantId"].asInt)
        assertEquals("REALTIME", header["processingType"].asString)
        assertEquals("Android", header["partnerSystem"].asString)
        // Only the presence of deviceId is checked, not its value.
        assertEquals(true, submission.body["device"].asJsonObject.has("deviceId"))
        val reading = submission.readings.single()
        assertEquals(id, reading["partnerReadingId"].asString)
        // 06:00Z in +02:00 is 08:00, and the sent text carries no offset.
        assertEquals("2026-03-01T08:00:00", reading["startTime"].asString)
        assertEquals("2026-03-01T08:30:00", reading["endTime"].asString)
        val distance = reading["workout"].asJsonObject["distance"].asJsonObject
        assertEquals("METERS", distance["unitOfMeasurement"].asString)
        assertEquals(4000.0, distance["value"].asDouble, 0.001)
    }

    @Test
    fun sleepIsSubmittedWithItsEndAndHoursSlept() {
        // 470 minutes is 7 h 50 min; hoursSlept is read with asInt, giving 7.
        val id = insert(SleepSessionRecord(at(0), offset, at(470), offset, Metadata.manualEntry()))

        val message = submit { VitalityManager.submitSleepData("M-sleep", at(-60), at(600), it) }

        assertEquals("{membershipNo=M-sleep, readingsReceived=1.0}", message)
        val reading = reading("M-sleep")
        assertEquals(id, reading["partnerReadingId"].asString)
        assertEquals("SLEEP", reading["readingType"].asString)
        assertEquals(7, reading["healthData"].asJsonObject["sleep"].asJsonObject["hoursSlept"].asInt)
        // Sleep's end is expected in the device's zone, not in the record's +02:00 as for steps.
        // On a UTC device it reads 13:50, not 15:50.
        val local = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())
        assertEquals(local.format(at(470)), reading["endTime"].asString)
    }

    @Test
    fun stepsAreSubmittedWithTheirCountAndEnd() {
        val id = insert(StepsRecord(at(0), offset, at(10), offset, 1234, Metadata.manualEntry()))

        val message = submit { VitalityManager.submitStepsData("M-steps", at(-60), at(60), it) }

        assertEquals("{membershipNo=M-steps, readingsReceived=1.0}", message)
        val reading = reading("M-steps")
        assertEquals(id, reading["partnerReadingId"].asString)
        assertEquals("Walking", reading["readingType"].asString)
        assertEquals("2026-03-01T08:10:00", reading["endTime"].asString)
        assertEquals(1234, reading["workout"].asJsonObject["totalSteps"].asLong)
    }

    @Test
    fun distanceIsSubmittedInMeters() {
        // 0.8 km is sent as 800 m.
        insert(DistanceRecord(at(0), offset, at(10), offset, Length.kilometers(0.8), Metadata.manualEntry()))

        val message = submit { VitalityManager.submitDistanceData("M-distance", at(-60), at(60), it) }

        assertEquals("{membershipNo=M-distance, readingsReceived=1.0}", message)
        val reading = reading("M-distance")
        assertEquals("2026-03-01T08:10:00", reading["endTime"].asString)
        val distance = reading["workout"].asJsonObject["distance"].asJsonObject
        assertEquals("METERS", distance["unitOfMeasurement"].asString)
        assertEquals(800.0, distance["value"].asDouble, 0.001)
    }

    @Test
    fun aRefusedRequestEndsInOnFailWithTheErrorBody() {
        // An empty membership number makes the server refuse the request. The cast fails if
        // onSuccess ran or no answer came.
        val error = submit { VitalityManager.submitStepsData("", at(-60), at(60), it) } as ErrorResponse

        assertEquals("MISSING_MEMBERSHIP_NO", error.reasonCode)
        assertEquals("The membership-no parameter is required", error.reason)
        assertEquals("Request refused (400)", error.message)
    }

    @Test
    fun environmentChoosesTheHostUnlessTheBaseUrlIsSet() {
        // With no custom URL, baseUrl follows environment. Each Environment value is set in turn
        // and its host read.
        ApiClient.customBaseUrl = null
        val hosts = Environment.values().map { ApiClient.environment = it; ApiClient.baseUrl }
        // ApiClient keeps these settings between tests, so environment and customBaseUrl are set
        // again here.
        ApiClient.environment = Environment.SIT
        ApiClient.customBaseUrl = api.url

        assertEquals(listOf("https://test.api.example", "https://qa.api.example", "https://api.example"), hosts)
        assertEquals(api.url, ApiClient.baseUrl)
    }
}
