// Stand-in: the served Health Connect client no longer has SleepStageRecord (its stages now live in
// SleepSessionRecord.Stage). This small replacement, compiled with the library, holds the members
// that HealthConnectManager and SleepSessionData use; its stage numbers and names are
// SleepSessionRecord's. The served IntervalRecord is internal to the client, so this one is a
// Record with IntervalRecord's members.
package androidx.health.connect.client.records

import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneOffset

/**
 * Unlike the library's record, there is no start-before-end check and no value equality.
 */
class SleepStageRecord(
    val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val stage: Int,
    override val metadata: Metadata = Metadata.manualEntry(),
) : Record {

    companion object {
        const val STAGE_TYPE_OUT_OF_BED = SleepSessionRecord.STAGE_TYPE_OUT_OF_BED

        val STAGE_TYPE_INT_TO_STRING_MAP: Map<Int, String> =
            SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP
    }
}
