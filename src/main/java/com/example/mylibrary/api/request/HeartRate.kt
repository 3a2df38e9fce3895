/*
 * Wraps one required AvgMinMax that serializes as "avgMinMax"; @field: puts the annotation on the
 * backing field, where Gson reads it.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

class HeartRate(
    @field:SerializedName("avgMinMax") var avgMinMax: AvgMinMax
)
