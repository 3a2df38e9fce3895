/*
 * Carries average, maximum and minimum whole-number values for Gson, each defaulting to zero.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

class AvgMinMax(@SerializedName("average") var average: Long = 0,
                @SerializedName("maximum") var maximum: Long = 0,
                @SerializedName("minimum") var minimum: Long = 0)
