package com.example.mylibrary.api.request

import com.google.gson.annotations.SerializedName

// 健康数据请求
data class HealthDataRequest(
    @SerializedName("header") val header: Header,
    @SerializedName("device") val device: Device,
    @SerializedName("readings") val readings: List<Reading>
)
