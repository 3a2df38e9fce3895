/*
 * Request model for one workout that Gson serializes; each measurement field is nullable and
 * starts as null.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

data class Workout(
    @SerializedName("totalSteps")
    var totalSteps : Long? = null,

    @SerializedName("distance")
    var distance : Distance? = null,

    @SerializedName("energyExpenditure")
    var energyExpenditure : EnergyExpenditure? = null,

    @SerializedName("heartRate")
    var heartRate : HeartRate? = null,

    @SerializedName("speed")
    var speed : Speed? = null,

    @SerializedName("intensity")
    var intensity: String = "",
) {
    companion object {
        /**
         * Constant for the intensity field; the field itself does not default to this value.
         */
        const val General = "General"
    }
}
