/*
 * Request body model that Gson serializes with a single entityNo field.
 */
package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("entityNo")
    var entityNo: String = "",
)
