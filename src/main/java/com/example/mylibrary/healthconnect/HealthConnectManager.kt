/*
 * Wraps the Health Connect client so a host activity can check SDK availability, request
 * permissions, open the provider app or its install and guide pages, and read, write and delete
 * exercise, sleep, steps and distance data. Control starts with registerForActivityResult, which
 * must run before launch, because launch either shows a dialog or fires the stored permission
 * launcher, whose result goes to the callback saved by the latest launch. The read methods fetch
 * raw records through the lazily created client and map them into session data classes. Each
 * mapped item also carries an app-info lookup keyed by the package that wrote the record.
 */
package com.example.mylibrary.healthconnect

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import com.example.mylibrary.R
import com.example.mylibrary.utils.DialogUtils
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZonedDateTime
import kotlin.random.Random

class HealthConnectManager(context: Context) {

    /**
     * Held weakly so the manager does not keep the passed context alive. The lazy client, the
     * availability check and the app map all dereference it with !!, so it must still be reachable
     * when they first run.
     */
    private val mContext: WeakReference<Context> = WeakReference(context)

    /**
     * Health Connect SDK 状态，决定 launch 时弹出对话框还是请求权限
     */
    private val availability get() = HealthConnectClient.getSdkStatus(mContext.get()!!)

    /**
     * Health Connect Client
     * 后续的增删改查，授权等功能都会用到
     */
    private val healthConnectClient by lazy { HealthConnectClient.getOrCreate(mContext.get()!!) }

    /**
     * lateinit, so calling launch while the SDK is available before registerForActivityResult has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var requestPermissionsLauncher: ActivityResultLauncher<Set<String>>

    /**
     * Shared between launch and the launcher's result lambda. Each launch overwrites it, so only
     * the most recent caller receives the granted set.
     */
    private var onPermissionAvailable: ((Set<String>) -> Unit)? = null


    /**
     * Builds the Health Connect permission contract and registers it on the activity. The result
     * lambda reads onPermissionAvailable when the result arrives, not when registered, so later
     * launches can swap the callback.
     */
    fun registerForActivityResult(activity: AppCompatActivity) {
        val requestPermissionActivityContract =
            PermissionController.createRequestPermissionResultContract()

        requestPermissionsLauncher = activity.registerForActivityResult(
            requestPermissionActivityContract
        ) { granted ->
            onPermissionAvailable?.invoke(granted)
        }
    }


    fun launch(
        context: Context,
        permissions: Set<String>,
        onPermissionAvailable: (Set<String>) -> Unit
    ) {
        // Only three SDK statuses are handled. Any other value matches no branch, so nothing is
        // shown and the callback is never invoked.
        when (availability) {
            // 如果 SDK 状态不可用，弹出警告对话框
            HealthConnectClient.SDK_UNAVAILABLE -> showUnavailableDialog(context)
            // 如果 SDK 状态需要更新，弹出警告对话框
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> showUpdateRequiredDialog(
                context
            )
            // 如果 SDK 状态可用，请求权限
            HealthConnectClient.SDK_AVAILABLE -> {
                requestPermissions(permissions, onPermissionAvailable)
            }
        }
    }

    private fun requestPermissions(
        permissions: Set<String>,
        onPermissionAvailable: (Set<String>) -> Unit
    ) {
        // The callback must be stored before the launcher fires, since the result lambda reads
        // this field.
        this.onPermissionAvailable = onPermissionAvailable
        requestPermissionsLauncher.launch(permissions)
    }

    /**
     * Tapping the dialog button sends the user to the install page built by
     * installHealthConnectApp.
     */
    private fun showUpdateRequiredDialog(context: Context) {
        val title = ""
        val text = context.getString(R.string.not_installed_description)
        val buttonText = context.getString(R.string.update_health_connect)
        DialogUtils.showAlertDialog(
            context,
            title,
            text,
            buttonText,
        ) {
            installHealthConnectApp(context)
        }
    }

    private fun showUnavailableDialog(context: Context) {
        // The format argument is the integer constant O_MR1 (27), so the message shows an API
        // level number, not a release name.
        val title = ""
        // 最低支持的 SDK 版本
        val text = context.getString(R.string.not_supported_description, Build.VERSION_CODES.O_MR1)
        val buttonText = context.getString(R.string.visit_guides)
        DialogUtils.showAlertDialog(
            context,
            title,
            text,
            buttonText
        ) {
            visitHealthConnectGuides(context)
        }
    }

    /**
     * Appends the provider package as "id" and the onboarding page as "url" query parameters to
     * the market URI from resources, then opens it with a generic VIEW intent.
     */
    private fun installHealthConnectApp(context: Context) {
        val uri = Uri.parse(context.getString(R.string.market_url)).buildUpon()
            .appendQueryParameter("id", context.getString(R.string.health_connect_package))
            .appendQueryParameter("url", context.getString(R.string.onboarding_url)).build()

        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun visitHealthConnectGuides(context: Context) {
        val uri = Uri.parse(context.getString(R.string.health_connect_url))
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Reads the granted set once and checks it is a superset. For example, an empty requested set
     * always yields true, and requesting {A, B} when only {A} is granted yields false.
     */
    suspend fun hasAllPermissions(permissions: Set<String>): Boolean {
        // getGrantedPermissions 获取授予的权限
        return healthConnectClient.permissionController.getGrantedPermissions()
            .containsAll(permissions)
    }

    /**
     * Fetches the full granted set on each call, so checking several permissions this way costs
     * one IPC round trip per permission.
     */
    suspend fun hasPermission(permission: String): Boolean {
        return healthConnectClient.permissionController.getGrantedPermissions().contains(permission)
    }

    fun openHealthConnectSettings(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(
            context.getString(R.string.health_connect_package)
        )
        // Silently does nothing when the SDK is not available or the provider has no launcher
        // activity.
        if (availability == HealthConnectClient.SDK_AVAILABLE && intent != null) {
            context.startActivity(intent)
        }

    }

    /**
     * Maps each raw session in [start, end] to ExerciseSession. The exercise type int is turned
     * into its string key through the library map, giving null for unknown codes. The last
     * positional argument is the source-app info, null when the writing package is not in
     * healthConnectCompatibleApps.
     */
    suspend fun readExerciseSessions(
        start: Instant,
        end: Instant,
    ): List<ExerciseSession> {
        val res = readExerciseSessionRecords(start, end)
        return res.map { exerciseSession ->
            val packageName =
                exerciseSession.metadata.dataOrigin.packageName // getting the package name of the app that created the record
            ExerciseSession(
                startTime = dateTimeWithOffsetOrDefault(exerciseSession.startTime, exerciseSession.startZoneOffset),
                endTime = dateTimeWithOffsetOrDefault(exerciseSession.endTime, exerciseSession.endZoneOffset),
                id = exerciseSession.metadata.id,
                title = exerciseSession.title,
                notes = exerciseSession.notes,
                model = exerciseSession.metadata.device?.model,
                manufacturer = exerciseSession.metadata.device?.manufacturer,
                exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[exerciseSession.exerciseType],
                healthConnectCompatibleApps[packageName]
            )
        }
    }

    /**
     * Builds a single ReadRecordsRequest over the range and returns the records of the one
     * response.
     */
    private suspend fun readExerciseSessionRecords(
        start: Instant,
        end: Instant,
    ): List<ExerciseSessionRecord> {
        val request = ReadRecordsRequest(
            ExerciseSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )

        val res = healthConnectClient.readRecords(request)
        return res.records
    }

    /**
     * Inserts one manual-entry running session. Start and end offsets are stored next to the
     * instants, so the local wall-clock time can be rebuilt on read.
     */
    suspend fun writeExerciseSession(
        start: ZonedDateTime,
        end: ZonedDateTime
    ): InsertRecordsResponse {
        return healthConnectClient.insertRecords(
            listOf(
                ExerciseSessionRecord(
                    start.toInstant(),
                    start.offset,
                    end.toInstant(),
                    end.offset,
                    Metadata.manualEntry(),
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                    title = "My Run #${Random.nextInt(0,60)}"
                )
            )
        )
    }

    /**
     * Deletes by Health Connect record id, the metadata.id that the read methods return, and
     * passes an empty client-id list so no client ids are matched.
     */
    suspend fun deleteExerciseSession(uid: String) {
        healthConnectClient.deleteRecords(
            ExerciseSessionRecord::class,
            recordIdsList = listOf(uid),
            clientRecordIdsList = listOf()
        )
    }

    /**
     * Loads one session by id, then aggregates metrics over that session's time window. Every
     * returned field comes from these two client calls.
     */
    private suspend fun readAssociatedExerciseSessionData(uid: String): ExerciseSessionData {
        // Use the client to read the exercise session
        val exerciseSession = healthConnectClient.readRecord(ExerciseSessionRecord::class, uid)
        // Use the start time and end time from the session, for reading raw and aggregate data.
        // 使用会话的开始时间和结束时间，用于读取原始数据和聚合数据。
        val timeRangeFilter = TimeRangeFilter.between(
            startTime = exerciseSession.record.startTime,
            endTime = exerciseSession.record.endTime
        )
        // No data-origin filter is set, so steps, distance and heart rate are totalled across
        // every app that wrote data inside the window, not only the session's own app.
        // EXERCISE_DURATION_TOTAL is requested but never read below.
        val aggregateRequest = AggregateRequest(
            metrics = setOf(
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                StepsRecord.COUNT_TOTAL,
                DistanceRecord.DISTANCE_TOTAL,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_MIN
            ),
            timeRangeFilter = timeRangeFilter
        )

        // Each metric read from the result is nullable and comes back null when no data of that
        // type falls in the window.
        val aggregateData = healthConnectClient.aggregate(aggregateRequest)


        val packageName =
            exerciseSession.record.metadata.dataOrigin.packageName // getting the package name of the app that created the record
        return ExerciseSessionData(
            uid = uid,
            startTime = dateTimeWithOffsetOrDefault(exerciseSession.record.startTime, exerciseSession.record.startZoneOffset),
            endTime = dateTimeWithOffsetOrDefault(exerciseSession.record.endTime, exerciseSession.record.endZoneOffset),
            exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[exerciseSession.record.exerciseType],
            model = exerciseSession.record.metadata.device?.model,
            manufacturer = exerciseSession.record.metadata.device?.manufacturer,
            steps = aggregateData[StepsRecord.COUNT_TOTAL],
            totalDistance = aggregateData[DistanceRecord.DISTANCE_TOTAL],
            minHeartRate = aggregateData[HeartRateRecord.BPM_MIN],
            maxHeartRate = aggregateData[HeartRateRecord.BPM_MAX],
            heartRateAvg = aggregateData[HeartRateRecord.BPM_AVG],
            lastModifiedTime = exerciseSession.record.metadata.lastModifiedTime,
            sourceAppInfo = healthConnectCompatibleApps[packageName],
            notes = exerciseSession.record.notes,
        )
    }

    /**
     * Runs sequentially, one readRecord plus one aggregate per session. For example, 4 sessions in
     * range cost 1 + 4 × 2 = 9 client calls, and any failure in the loop aborts the whole list.
     */
    suspend fun readAssociatedExerciseSessionRecords(
        start: Instant,
        end: Instant,
    ): List<ExerciseSessionData> {
        val records = readExerciseSessionRecords(start, end)

        return records.map {
            // metadata.id is the same id readAssociatedExerciseSessionData passes to readRecord,
            // so each session is read twice, once in the list and once by id.
            val uid = it.metadata.id
            readAssociatedExerciseSessionData(uid)
        }
    }

    /**
     * Returns sessions newest first because ascendingOrder is false. For each session it makes one
     * aggregate call and one stage read. For example, 3 sessions cost 1 + 3 × 2 = 7 client calls.
     */
    suspend fun readSleepSessions(
        start: Instant,
        end: Instant,
    ): List<SleepSessionData> {
        val records = mutableListOf<SleepSessionData>()

        // 如果 ascendingOrder 为 true，则按时间正序排列。否则，将按时间倒序排列。
        val request = ReadRecordsRequest(
            SleepSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end),
            ascendingOrder = false
        )
        val response = healthConnectClient.readRecords(request)

        // 迭代 response 中的 records，从 record 中读取阶段数据
        for (sleepRecord in response.records) {
            // This window is reused for the duration aggregate and the stage read, so stages from
            // any source overlapping the session window are attached.
            val timeRangeFilter =
                TimeRangeFilter.between(sleepRecord.startTime, sleepRecord.endTime)

            // AggregateRequest 聚合请求占位符
            val sleepSessionRequest = AggregateRequest(
                metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
                timeRangeFilter = timeRangeFilter
            )

            val aggregateResponse = healthConnectClient.aggregate(sleepSessionRequest)

            val stagesRequest = ReadRecordsRequest(
                SleepStageRecord::class, timeRangeFilter = timeRangeFilter
            )

            val stagesResponse = healthConnectClient.readRecords(stagesRequest)

            val packageName =
                sleepRecord.metadata.dataOrigin.packageName // getting the package name of the app that created the record

            // Unlike the exercise and steps mappers, instants and zone offsets are passed through
            // raw rather than combined into a date-time.
            records.add(
                SleepSessionData(
                    uid = sleepRecord.metadata.id,
                    title = sleepRecord.title,
                    notes = sleepRecord.notes,
                    startTime = sleepRecord.startTime,
                    startZoneOffset = sleepRecord.startZoneOffset,
                    endTime = sleepRecord.endTime,
                    endZoneOffset = sleepRecord.endZoneOffset,
                    model = sleepRecord.metadata.device?.model,
                    manufacturer = sleepRecord.metadata.device?.manufacturer,
                    duration = aggregateResponse[SleepSessionRecord.SLEEP_DURATION_TOTAL],
                    stages = stagesResponse.records,
                    lastModifiedTime = sleepRecord.metadata.lastModifiedTime,
                    healthConnectCompatibleApps[packageName]
                )
            )
        }

        return records
    }


    /**
     * Maps each steps record in the range one to one, with no aggregation. Overlapping records
     * from different apps are all returned, so summing count can double-count.
     */
    suspend fun readStepsSessions(
        start: Instant,
        end: Instant,
    ): List<StepsSessionData> {
        val res = readStepsRecords(start, end)
        return res.map { record ->
            val packageName =
                record.metadata.dataOrigin.packageName // getting the package name of the app that created the record
            StepsSessionData(
                startTime = dateTimeWithOffsetOrDefault(record.startTime, record.startZoneOffset),
                endTime = dateTimeWithOffsetOrDefault(record.endTime, record.endZoneOffset),
                id = record.metadata.id,
                count = record.count,
                model = record.metadata.device?.model,
                manufacturer = record.metadata.device?.manufacturer,
                lastModifiedTime = record.metadata.lastModifiedTime,
                healthConnectCompatibleApps[packageName]
            )
        }
    }

    /**
     * Same per-record mapping as steps, with distance kept as the library Length value.
     */
    suspend fun readDistanceSessions(
        start: Instant,
        end: Instant,
    ): List<DistanceSessionData> {
        val res = readDistanceRecords(start, end)
        return res.map { record ->
            val packageName =
                record.metadata.dataOrigin.packageName // getting the package name of the app that created the record
            DistanceSessionData(
                startTime = dateTimeWithOffsetOrDefault(record.startTime, record.startZoneOffset),
                endTime = dateTimeWithOffsetOrDefault(record.endTime, record.endZoneOffset),
                id = record.metadata.id,
                distance = record.distance,
                model = record.metadata.device?.model,
                manufacturer = record.metadata.device?.manufacturer,
                lastModifiedTime = record.metadata.lastModifiedTime,
                healthConnectCompatibleApps[packageName]

            )
        }
    }

    /**
     * Single-request read, mirroring readExerciseSessionRecords for StepsRecord.
     */
    private suspend fun readStepsRecords(
        start: Instant,
        end: Instant,
    ): List<StepsRecord> {
        val request = ReadRecordsRequest(
            StepsRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )

        val res = healthConnectClient.readRecords(request)
        return res.records
    }

    /**
     * Single-request read, mirroring readExerciseSessionRecords for DistanceRecord.
     */
    private suspend fun readDistanceRecords(
        start: Instant,
        end: Instant,
    ): List<DistanceRecord> {
        val request = ReadRecordsRequest(
            DistanceRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end)
        )

        val res = healthConnectClient.readRecords(request)
        return res.records
    }


    /**
     * Built once, on the first lookup, from the activities that answer the permission-rationale
     * intent. Apps installed after that first lookup are not seen. Lookups by packages missing
     * from the map yield null.
     */
    private val healthConnectCompatibleApps by lazy {
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")

        val packageManager: PackageManager = mContext.get()!!.packageManager

        // API 33 and above take the ResolveInfoFlags overload. Older releases take the int-flag
        // overload, with the same MATCH_ALL value.
        val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent, PackageManager.ResolveInfoFlags.of(
                    PackageManager.MATCH_ALL.toLong()
                )
            )
        } else {
            packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_ALL
            )
        }

        // associate keys by package name, so a package with several matching activities keeps only
        // the last entry.
        packages.associate {
            val packageName = it.activityInfo.packageName

            // The icon falls back to null only for Resources.NotFoundException. Other exceptions
            // from the lookup propagate and fail the lazy initialisation.
            val icon = try {
                packageManager.getApplicationIcon(it.activityInfo.packageName)
            } catch (e: Resources.NotFoundException) {
                null
            }

            val name = packageManager.getApplicationLabel(it.activityInfo.applicationInfo).toString()
            packageName to HealthConnectAppInfo(packageName, name, icon)
        }
    }

}
