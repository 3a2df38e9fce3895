/*
 * Gson-mapped request header whose properties serialize under their @SerializedName keys. Every
 * property is mutable and has a default, so a Header can be built empty and filled in later, or
 * taken prefilled from getDefault.
 */
package com.example.mylibrary.api.request

import com.example.mylibrary.utils.TimeUtils
import com.google.gson.annotations.SerializedName

// 请求头
data class Header(
    @SerializedName("verified")
    var verified: Boolean = true,

    @SerializedName("tenantId")
    var tenantId: Int = 0,

    @SerializedName("sessionId")
    var sessionId: String = "",

    @SerializedName("uploadDate")
    var uploadDate: String = "",

    @SerializedName("additionalMessage")
    var additionalMessage: String = "",

    @SerializedName("rawUploadData")
    var rawUploadData: String = "",

    @SerializedName("processingType")
    var processingType: String = "",

    @SerializedName("partnerSystem")
    var partnerSystem: String = "",

    @SerializedName("user")
    var user: User? = null
) {
    companion object {
        const val REALTIME = "REALTIME"
        /**
         * Builds a new Header on each call with tenantId 7, REALTIME processing, partnerSystem
         * "Android", a fresh User and uploadDate read from TimeUtils at that moment. verified
         * stays true and the remaining strings stay empty.
         */
        fun getDefault(): Header {
            return Header(
                tenantId = 7,
                uploadDate = TimeUtils.uploadDate,
                processingType = REALTIME,
                partnerSystem = "Android",
                user = User()
            )
        }
    }
}
