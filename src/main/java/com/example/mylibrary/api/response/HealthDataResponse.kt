/*
 * Success response holding only a message string, usable with OnResponse callbacks.
 */
package com.example.mylibrary.api.response

class HealthDataResponse(
    val message: String = ""
) : BaseResponse()
