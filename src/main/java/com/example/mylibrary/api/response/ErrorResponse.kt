/*
 * Failure payload whose three strings Gson fills from matching JSON keys; OnResponse.onFail
 * receives it.
 */
package com.example.mylibrary.api.response

import com.google.gson.annotations.SerializedName

class ErrorResponse {
    @SerializedName("message")
    var message: String = ""

    @SerializedName("reasonCode")
    var reasonCode: String = ""

    @SerializedName("reason")
    var reason: String = ""
}
