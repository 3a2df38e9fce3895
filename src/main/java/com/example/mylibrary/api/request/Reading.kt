/*
 * Maps five kinds of session data (exercise, mindfulness, sleep, steps and distance) into one
 * Reading request object, which Gson serializes under the given JSON names. Each companion from
 * overload formats the start, end and last-modified times through TimeUtils.formatTime with the
 * same pattern. Each one also copies model and manufacturer and tags the reading ROUTINE and
 * VERIFIED. Measurements go into either workout (distance, heart rate or steps) or healthData
 * (sleep hours), never both. Missing numbers are sent as zero rather than left null.
 */
package com.example.mylibrary.api.request

import com.example.mylibrary.healthconnect.DistanceSessionData
import com.example.mylibrary.healthconnect.ExerciseSessionData
import com.example.mylibrary.healthconnect.MindfulnessSessionData
import com.example.mylibrary.healthconnect.SleepSessionData
import com.example.mylibrary.healthconnect.StepsSessionData
import com.example.mylibrary.utils.TimeUtils
import com.google.gson.annotations.SerializedName

/**
 * Every property is a mutable var with a default, so callers can build a partly filled Reading and
 * set fields later. Properties a factory does not set keep "" or null. Time fields are plain
 * strings, so their format is fixed entirely by whoever fills them.
 */
data class Reading(
    @SerializedName("startTime")
    var startTime: String = "",
    @SerializedName("model")
    var model: String? = "",
    @SerializedName("manufacturer")
    var manufacturer: String? = "",
    @SerializedName("endTime")
    var endTime: String = "",
    @SerializedName("partnerReadingId")
    var partnerReadingId: String = "",
    @SerializedName("notes")
    var notes: String? = "",
    @SerializedName("workout")
    var workout: Workout? = null,
    @SerializedName("healthData")
    var healthData: HealthData? = null,
    @SerializedName("readingType")
    var readingType: String? = "",
    @SerializedName("dataCategory")
    var dataCategory: String = "",
    @SerializedName("integrity")
    var integrity: String = "",
    @SerializedName("partnerCreateDate")
    var partnerCreateDate: String = "",
) {

    /**
     * The five from overloads are picked by argument type at compile time. ROUTINE and VERIFIED
     * are the only dataCategory and integrity values any of them sets.
     */
    companion object{
        const val ROUTINE = "ROUTINE"
        const val VERIFIED = "VERIFIED"

        /**
         * TYPE_SLEEP is upper case and TYPE_WALKING is mixed case, so code that compares
         * readingType against them must match the case exactly.
         */
        const val TYPE_SLEEP = "SLEEP"
        const val TYPE_WALKING = "Walking"

        /**
         * Exercise readings keep the session's own exerciseType string as readingType, along with
         * its notes. A null totalDistance becomes Distance(METERS, 0.0), so a session with no
         * distance looks the same as one of zero meters.
         */
        fun from(data: ExerciseSessionData): Reading {
            return Reading(
                startTime = TimeUtils.formatTime(data.startTime, "yyyy-MM-dd'T'HH:mm:ss"),
                endTime = TimeUtils.formatTime(data.endTime, "yyyy-MM-dd'T'HH:mm:ss"),
                partnerReadingId = data.uid,
                model = data.model,
                manufacturer = data.manufacturer,
                workout = Workout(
                    distance = Distance(
                        unitOfMeasurement = Distance.METERS,
                        value = data.totalDistance?.inMeters ?: 0.0
                    ),
                    intensity = Workout.General
                ),
                readingType = data.exerciseType,
                dataCategory = ROUTINE,
                integrity = VERIFIED,
                partnerCreateDate = TimeUtils.formatTime(data.lastModifiedTime, "yyyy-MM-dd'T'HH:mm:ss"),
                notes = data.notes
            )
        }

        /**
         * Mindfulness readings set neither readingType nor notes, so both stay "". Each heart-rate
         * value falls back to 0 on its own: avg 62, max null and min 55 give 62, 0 and 55.
         */
        fun from(data: MindfulnessSessionData): Reading {
            return Reading(
                startTime = TimeUtils.formatTime(data.startTime, "yyyy-MM-dd'T'HH:mm:ss"),
                endTime = TimeUtils.formatTime(data.endTime, "yyyy-MM-dd'T'HH:mm:ss"),
                partnerReadingId = data.uid,
                model = data.model,
                manufacturer = data.manufacturer,
                dataCategory = ROUTINE,
                integrity = VERIFIED,
                partnerCreateDate = TimeUtils.formatTime(data.lastModifiedTime, "yyyy-MM-dd'T'HH:mm:ss"),
                workout = Workout(
                    heartRate = HeartRate(
                        avgMinMax = AvgMinMax(
                            average = data.avgHeartRate ?: 0,
                            maximum = data.maxHeartRate ?: 0,
                            minimum = data.minHeartRate ?: 0
                        )
                    ),
                    intensity = Workout.General
                )
            )
        }

        /**
         * Builds a sleep reading. toHours truncates the duration, so 7h59m is sent as 7 and
         * anything under an hour as 0.
         */
        fun from(data: SleepSessionData): Reading {
            // Sleep is the only factory that fills healthData and leaves workout null, so no
            // intensity is set for sleep readings.
            return Reading(
                startTime = TimeUtils.formatTime(data.startTime, "yyyy-MM-dd'T'HH:mm:ss"),
                endTime = TimeUtils.formatTime(data.endTime, "yyyy-MM-dd'T'HH:mm:ss"),
                partnerReadingId = data.uid,
                model = data.model,
                manufacturer = data.manufacturer,
                notes = data.notes,
                dataCategory = ROUTINE,
                integrity = VERIFIED,
                partnerCreateDate = TimeUtils.formatTime(data.lastModifiedTime, "yyyy-MM-dd'T'HH:mm:ss"),
                healthData = HealthData(sleep = Sleep(hoursSlept = data.duration?.toHours() ?: 0)),
                readingType = TYPE_SLEEP,
            )
        }

        /**
         * Builds a walking reading from a steps session, with id as the partner id. A null count
         * is sent as 0 steps.
         */
        fun from(stepsData: StepsSessionData): Reading {
            // The workout holds only totalSteps and intensity. readingType is always Walking,
            // whatever activity produced the steps.
            return Reading(
                startTime = TimeUtils.formatTime(stepsData.startTime, "yyyy-MM-dd'T'HH:mm:ss"),
                endTime = TimeUtils.formatTime(stepsData.endTime, "yyyy-MM-dd'T'HH:mm:ss"),
                partnerReadingId = stepsData.id,
                model = stepsData.model,
                manufacturer = stepsData.manufacturer,
                dataCategory = ROUTINE,
                integrity = VERIFIED,
                partnerCreateDate = TimeUtils.formatTime(stepsData.lastModifiedTime, "yyyy-MM-dd'T'HH:mm:ss"),
                readingType = TYPE_WALKING,
                workout = Workout(
                    totalSteps = stepsData.count ?: 0,
                    intensity = Workout.General
                )
            )
        }

        /**
         * Builds a distance-only reading in meters, using id as the partner id. A missing distance
         * is sent as 0.0.
         */
        fun from(data: DistanceSessionData):Reading{
            // readingType is not set and stays "". Distance readings therefore differ from
            // exercise readings by that empty type and the missing notes.
            return Reading(
                startTime = TimeUtils.formatTime(data.startTime, "yyyy-MM-dd'T'HH:mm:ss"),
                endTime = TimeUtils.formatTime(data.endTime, "yyyy-MM-dd'T'HH:mm:ss"),
                partnerReadingId = data.id,
                model = data.model,
                manufacturer = data.manufacturer,
                dataCategory = ROUTINE,
                integrity = VERIFIED,
                partnerCreateDate = TimeUtils.formatTime(data.lastModifiedTime, "yyyy-MM-dd'T'HH:mm:ss"),
                workout = Workout(
                    distance = Distance(
                        unitOfMeasurement = Distance.METERS,
                        value = data.distance?.inMeters ?: 0.0
                    ),
                    intensity = Workout.General
                )
            )
        }

    }
}
