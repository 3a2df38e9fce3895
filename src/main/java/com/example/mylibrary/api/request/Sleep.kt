/*
 * Holds whole hours slept, sent under the JSON name hoursSlept.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

data class Sleep(
    @SerializedName("hoursSlept")
    var hoursSlept: Long = 0
)
