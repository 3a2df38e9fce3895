/*
 * Describes the sending device in request bodies, serialized by Gson. getInstance fills it from
 * the app's device identifier and the Android Build brand, model and manufacturer. The constructor
 * defaults leave every field empty.
 */
package com.example.mylibrary.api.request

import android.content.Context
import android.os.Build
import com.example.mylibrary.utils.AppUtils
import com.google.gson.annotations.SerializedName

data class Device(@SerializedName("deviceId") var deviceId: String = "",
                  @SerializedName("make") var make: String = "",
                  @SerializedName(value = "model") var model: String = "",
                  @SerializedName(value = "manufacturer") var manufacturer: String = "") {

    companion object {
        fun getInstance(context: Context): Device = Device(deviceId = AppUtils.getDeviceId(context), make = Build.BRAND, model = Build.MODEL, manufacturer = Build.MANUFACTURER)
    }
}
