/*
 * Pairs a distance value with its unit name for Gson; METERS is the unit constant offered here.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

class Distance(@SerializedName("unitOfMeasurement") var unitOfMeasurement: String = "",
               @SerializedName("value") var value: Double = 0.0) {

    companion object {
        const val METERS = "METERS"
    }
}
