package com.example.mylibrary.api

import com.example.mylibrary.VitalityManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored access token to every request as a bearer token.
 */
class HeaderInterceptor : Interceptor {
    /**
     * The token is read for each request, so a refreshed one is used from the next call on.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer ${VitalityManager.getToken()}")
            .build()
        return chain.proceed(request)
    }
}
