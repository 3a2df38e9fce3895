/*
 * Success or failure callbacks; contravariant T lets a BaseResponse handler accept any subtype.
 */
package com.example.mylibrary.api.response

interface OnResponse<in T : BaseResponse> {
    fun onSuccess(response: T)
    fun onFail(errorResponse: ErrorResponse)
}
