/*
 * Gson-mapped holder whose one field, sleep, serializes as "sleep" and is null until set.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

data class HealthData(
    @SerializedName("sleep") var sleep: Sleep? = null
)
