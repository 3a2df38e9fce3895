/*
 * Holds an access token and its expiry time; toString formats the expiry through TimeUtils.
 */
package com.example.mylibrary.api.response

import com.example.mylibrary.utils.TimeUtils

class RefreshTokenResponse(
    val accessToken: String,
    val expiredTime: Long,
) : BaseResponse() {
    override fun toString(): String {
        return "$accessToken - ${TimeUtils.getDateTimeText(expiredTime)}"
    }
}
