/*
 * Holds speed statistics with a unit string. KILOMETERS_PER_HOUR is the only unit constant given.
 * Speed is a plain class, not a data class, so two instances compare by reference.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

class Speed(
    @SerializedName("unitOfMeasurement")
    var unitOfMeasurement: String = "",
    @SerializedName("average")
    var average: Double = 0.0,
    @SerializedName("maximum")
    var maximum: Double = 0.0,
    @SerializedName("minimum")
    var minimum: Double = 0.0
) {

    companion object{
        const val KILOMETERS_PER_HOUR = "KILOMETERS_PER_HOUR"
    }
}
