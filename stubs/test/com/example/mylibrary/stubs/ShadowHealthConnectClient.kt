// Stand-in for Health Connect, the device's health data service, which Robolectric lacks.
// A Robolectric shadow of HealthConnectClient's companion: getSdkStatus answers the status that a
// test or the example set with install(), and getOrCreate hands out connect-testing's in-memory
// FakeHealthConnectClient. That client answers aggregate requests only through its overrides, so
// this one computes each metric that HealthConnectManager asks for from the records stored in the
// client inside the request's time range. It also answers reads of SleepStageRecord, which the
// served client no longer has, with the stages of the stored sleep sessions.
// With nothing installed it answers as a device without Health Connect.
package com.example.mylibrary.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToLong
import kotlin.reflect.KClass

@Implements(
    className = "androidx.health.connect.client.HealthConnectClient\$Companion",
    isInAndroidSdk = false
)
class ShadowHealthConnectClient {

    /**
     * Ignores the context and provider package and answers the installed status, whereas the
     * library's call checks the device for that package.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        client.takeIf { sdkStatus == HealthConnectClient.SDK_AVAILABLE }
            ?: throw IllegalStateException("Service not available")

    companion object {
        private var sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        private var client: FakeHealthConnectClient? = null

        /**
         * Makes this device answer with the given SDK status and a new, empty in-memory client.
         */
        @JvmStatic
        fun install(
            status: Int = HealthConnectClient.SDK_AVAILABLE,
            permissions: FakePermissionController = FakePermissionController()
        ): FakeHealthConnectClient {
            val fake = FakeHealthConnectClient(permissionController = permissions)
            fake.overrides.aggregate = Stub { request -> aggregate(fake, request) }
            // The client's own readRecord looks ids up under another key than insertRecords keeps.
            fake.overrides.readRecord = Stub<String, ReadRecordResponse<*>> { id ->
                RECORD_TYPES.firstNotNullOfOrNull { type -> all(fake, type).find { it.metadata.id == id } }
                    ?.let { ReadRecordResponse(it) }
            }
            // Other record types go on to the client's own reads.
            fake.overrides.readRecords = Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> { request ->
                if (request.recordType == SleepStageRecord::class) readSleepStages(fake, request.timeRangeFilter) else null
            }
            sdkStatus = status
            client = fake
            return fake
        }

        @Resetter
        @JvmStatic
        fun reset() {
            sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
            client = null
        }

        /** All the time a record can have, for reads that select records themselves. */
        private val ALL_TIME = TimeRangeFilter.between(Instant.EPOCH, Instant.parse("3000-01-01T00:00:00Z"))
        private val RECORD_TYPES = listOf(
            ExerciseSessionRecord::class, StepsRecord::class, DistanceRecord::class,
            HeartRateRecord::class, SleepSessionRecord::class
        )

        private fun <T : Record> all(fake: FakeHealthConnectClient, type: KClass<T>): List<T> =
            runBlocking { fake.readRecords(ReadRecordsRequest(type, ALL_TIME)).records }

        /**
         * The client's own reads keep only records wholly inside a range; like the device's
         * service, aggregates and stages take each record for the part of it inside the range.
         */
        private fun overlap(start: Instant, end: Instant, range: TimeRangeFilter): Duration =
            Duration.between(maxOf(start, range.startTime!!), minOf(end, range.endTime!!))
                .takeIf { !it.isNegative } ?: Duration.ZERO

        private fun <T : IntervalRecord> inside(fake: FakeHealthConnectClient, type: KClass<T>, range: TimeRangeFilter) =
            all(fake, type).map { it to overlap(it.startTime, it.endTime, range) }.filter { !it.second.isZero }

        /** The time that the sessions of a type spend inside the range; null when there are none. */
        private fun <T : IntervalRecord> timeInside(fake: FakeHealthConnectClient, type: KClass<T>, range: TimeRangeFilter) =
            inside(fake, type, range).takeIf { it.isNotEmpty() }?.fold(Duration.ZERO) { sum, (_, part) -> sum + part }

        /** The share of a record's value that falls inside the range. */
        private fun share(record: IntervalRecord, part: Duration): Double =
            part.toMillis().toDouble() / Duration.between(record.startTime, record.endTime).toMillis()

        private fun readSleepStages(fake: FakeHealthConnectClient, range: TimeRangeFilter): ReadRecordsResponse<*> =
            ReadRecordsResponse(inside(fake, SleepSessionRecord::class, range).flatMap { (session) ->
                session.stages
                    .filter { !overlap(it.startTime, it.endTime, range).isZero }
                    .map {
                        SleepStageRecord(it.startTime, session.startZoneOffset, it.endTime, session.endZoneOffset, it.stage, session.metadata)
                    }
            }, null)

        /**
         * AggregateRequest keeps its metrics and range Kotlin-internal; Java sees them under these
         * names. A metric with no records in the range is left out, as the device leaves it out.
         */
        private fun aggregate(fake: FakeHealthConnectClient, request: AggregateRequest): AggregationResult {
            @Suppress("UNCHECKED_CAST")
            val metrics = AggregateRequest::class.java.getMethod("getMetrics\$connect_client_release")
                .invoke(request) as Set<AggregateMetric<Any>>
            val range = AggregateRequest::class.java.getMethod("getTimeRangeFilter\$connect_client_release")
                .invoke(request) as TimeRangeFilter
            val heartRates by lazy {
                all(fake, HeartRateRecord::class).flatMap { it.samples }
                    .filter { it.time >= range.startTime && it.time < range.endTime }
                    .map { it.beatsPerMinute }
            }
            // Only these seven metrics are computed and any other throws, whereas the library's
            // client aggregates every metric it defines.
            val values = metrics.associateWith { metric ->
                when (metric) {
                    StepsRecord.COUNT_TOTAL -> inside(fake, StepsRecord::class, range)
                        .takeIf { it.isNotEmpty() }?.sumOf { (record, part) -> record.count * share(record, part) }?.roundToLong()
                    DistanceRecord.DISTANCE_TOTAL -> inside(fake, DistanceRecord::class, range)
                        .takeIf { it.isNotEmpty() }?.sumOf { (record, part) -> record.distance.inMeters * share(record, part) }
                        ?.let { Length.meters(it) }
                    ExerciseSessionRecord.EXERCISE_DURATION_TOTAL -> timeInside(fake, ExerciseSessionRecord::class, range)
                    SleepSessionRecord.SLEEP_DURATION_TOTAL -> timeInside(fake, SleepSessionRecord::class, range)
                    HeartRateRecord.BPM_AVG -> heartRates.takeIf { it.isNotEmpty() }?.average()?.roundToLong()
                    HeartRateRecord.BPM_MAX -> heartRates.maxOrNull()
                    HeartRateRecord.BPM_MIN -> heartRates.minOrNull()
                    else -> throw UnsupportedOperationException("No aggregate for $metric")
                }
            }
            @Suppress("UNCHECKED_CAST")
            return AggregationResult(metrics = values.filterValues { it != null } as Map<AggregateMetric<Any>, Any>)
        }
    }
}
