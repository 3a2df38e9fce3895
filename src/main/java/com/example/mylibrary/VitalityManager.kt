/*
 * Exposes one process-wide entry point that reads health records through a HealthConnectManager,
 * stores tokens through EncryptManager, and posts readings through ApiManager. init must run
 * before any member that touches healthConnectManager or mContext, because both are lateinit and
 * throw UninitializedPropertyAccessException until set. Each submit method reads records for the
 * given range and converts each one with Reading.from. It then posts the list and reports through
 * either onSuccess or onFail of the supplied OnResponse.
 */
package com.example.mylibrary

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.example.mylibrary.api.ApiManager
import com.example.mylibrary.api.request.Reading
import com.example.mylibrary.api.response.ErrorResponse
import com.example.mylibrary.api.response.HealthDataResponse
import com.example.mylibrary.api.response.OnResponse
import com.example.mylibrary.encrypt.EncryptManager
import com.example.mylibrary.healthconnect.DistanceSessionData
import com.example.mylibrary.healthconnect.ExerciseSession
import com.example.mylibrary.healthconnect.ExerciseSessionData
import com.example.mylibrary.healthconnect.HealthConnectManager
import com.example.mylibrary.healthconnect.SleepSessionData
import com.example.mylibrary.healthconnect.StepsSessionData
import com.example.mylibrary.worker.WorkerManager
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZonedDateTime

/**
 * A singleton, so every caller shares the same two fields; calling init again replaces both for
 * everyone.
 */
object VitalityManager {

    /**
     * Held weakly, so this object does not keep the context alive; each mContext.get()!! below
     * throws NullPointerException once the referent has been collected.
     */
    private lateinit var mContext: WeakReference<Context>
    private lateinit var healthConnectManager: HealthConnectManager

    fun init(context: Context) {
        mContext = WeakReference(context)
        // Each init builds a fresh manager, so a registerForActivityResult made before a later
        // init was made on the instance that this field no longer points to.
        healthConnectManager = HealthConnectManager(context = context)
    }

    /**
     * Needs init first, since it dereferences the lateinit manager.
     */
    fun registerForActivityResult(activity: AppCompatActivity) {
        healthConnectManager.registerForActivityResult(activity)
    }

    fun encryptToken(context: Context, accessToken: String) =
        EncryptManager.encryptToken(context, accessToken)

    fun encryptRefreshToken(context: Context, refreshToken: String) =
        EncryptManager.encryptRefreshToken(context, refreshToken)

    /**
     * Saves the expiry and then schedules a one-time refresh request; each call schedules again.
     */
    fun setExpiredTime(context: Context, expiredTime: Long) {
        EncryptManager.setExpiredTime(context, expiredTime)
        WorkerManager.scheduleOneTimeRefreshTokenRequest(context)
    }


    /**
     * Returns an empty string when nothing is stored, but throws if init was never called or the
     * context is gone.
     */
    fun getToken() = EncryptManager.getToken(mContext.get()!!) ?: ""
    fun getRefreshToken() = EncryptManager.getRefreshToken(mContext.get()!!) ?: ""


    fun launchHealthConnect(
        context: Context,
        permissions: Set<String>,
        onPermissionAvailable: (Set<String>) -> Unit
    ) {
        // The lambda only forwards the permission set the manager reports to the caller's
        // callback.
        healthConnectManager.launch(context, permissions) {
            onPermissionAvailable.invoke(it)
        }
    }

    suspend fun hasAllPermissions(permissions: Set<String>): Boolean {
        return healthConnectManager.hasAllPermissions(permissions)
    }

    suspend fun readExerciseSessions(start: Instant, end: Instant): List<ExerciseSession> {
        return healthConnectManager.readExerciseSessions(start = start, end = end)
    }


    suspend fun readAssociatedExerciseSessionRecords(
        start: Instant,
        end: Instant
    ): List<ExerciseSessionData> {
        return healthConnectManager.readAssociatedExerciseSessionRecords(
            start = start,
            end = end
        )
    }

    suspend fun writeExerciseSession(start: ZonedDateTime, end: ZonedDateTime): List<String> {
        // Only the ids from the insertion result are returned; the rest of the response is
        // dropped.
        return healthConnectManager.writeExerciseSession(start, end).recordIdsList
    }

    suspend fun deleteExerciseSession(uid: String) {
        healthConnectManager.deleteExerciseSession(uid)
    }

    /**
     * Suspends while reading and posting, so it must be called from a coroutine. An empty range
     * still posts an empty list.
     */
    suspend fun submitWorkoutData(
        memberId: String,
        start: Instant,
        end: Instant,
        onResponse: OnResponse<HealthDataResponse>
    ) {
        healthConnectManager.readAssociatedExerciseSessionRecords(
            start = start,
            end = end
        ).map {
            Reading.from(it)
        }.let {
            ApiManager.submitWorkoutData(mContext.get()!!, memberId, it).also { response ->
                if (response.isSuccessful) {
                    // The body is turned into text with a string template, so a null body yields
                    // the message "null".
                    onResponse.onSuccess(HealthDataResponse(message = "${response.body()}"))
                } else {
                    // The error body's text is parsed as an ErrorResponse and passed to onFail; no
                    // exception from the parse is caught here.
                    response.errorBody()?.string().let { errorResponse ->
                        onResponse.onFail(Gson().fromJson(errorResponse, ErrorResponse::class.java))
                    }
                }
            }
        }
    }


    suspend fun readSleepSessions(start: Instant, end: Instant): List<SleepSessionData> {
        return healthConnectManager.readSleepSessions(start = start, end = end)
    }

    /**
     * Follows the same read, convert, post and report flow as submitWorkoutData, using sleep
     * sessions and ApiManager.submitSleepData.
     */
    suspend fun submitSleepData(
        memberId: String,
        start: Instant,
        end: Instant,
        onResponse: OnResponse<HealthDataResponse>
    ) {
        healthConnectManager.readSleepSessions(
            start = start,
            end = end
        ).map {
            Reading.from(it)
        }.let {
            ApiManager.submitSleepData(mContext.get()!!, memberId, it).also { response ->
                if (response.isSuccessful) {
                    onResponse.onSuccess(HealthDataResponse(message = "${response.body()}"))
                } else {
                    response.errorBody()?.string().let { errorResponse ->
                        onResponse.onFail(Gson().fromJson(errorResponse, ErrorResponse::class.java))
                    }
                }
            }
        }
    }

    suspend fun readStepsSessionData(start: Instant, end: Instant): List<StepsSessionData> {
        return healthConnectManager.readStepsSessions(start, end)
    }

    /**
     * Follows the same flow for step records, posting them through ApiManager.submitStepsData.
     */
    suspend fun submitStepsData(
        memberId: String,
        start: Instant,
        end: Instant,
        onResponse: OnResponse<HealthDataResponse>
    ) {
        healthConnectManager.readStepsSessions(
            start,
            end
        ).map {
            Reading.from(it)
        }.let {
            ApiManager.submitStepsData(mContext.get()!!, memberId, it).also { response ->
                if (response.isSuccessful) {
                    onResponse.onSuccess(HealthDataResponse(message = "${response.body()}"))
                } else {
                    response.errorBody()?.string().let { errorResponse ->
                        onResponse.onFail(Gson().fromJson(errorResponse, ErrorResponse::class.java))
                    }
                }
            }
        }
    }


    suspend fun readDistanceSessionData(start: Instant, end: Instant): List<DistanceSessionData> {
        return healthConnectManager.readDistanceSessions(start, end)
    }

    /**
     * Follows the same flow for distance records; the converted list is posted through
     * ApiManager.submitWorkoutData.
     */
    suspend fun submitDistanceData(
        memberId: String,
        start: Instant,
        end: Instant,
        onResponse: OnResponse<HealthDataResponse>
    ) {
        healthConnectManager.readDistanceSessions(
            start,
            end
        ).map {
            Reading.from(it)
        }.let {
            ApiManager.submitWorkoutData(mContext.get()!!, memberId, it).also { response ->
                if (response.isSuccessful) {
                    onResponse.onSuccess(HealthDataResponse(message = "${response.body()}"))
                } else {
                    response.errorBody()?.string().let { errorResponse ->
                        onResponse.onFail(Gson().fromJson(errorResponse, ErrorResponse::class.java))
                    }
                }
            }
        }
    }


}
