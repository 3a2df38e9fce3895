/*
 * Holds one lazily built Retrofit client and hands out service proxies from it. The host is taken
 * from customBaseUrl or environment, and body logging is decided by environment, but both are read
 * only once, when retrofit is first used. Both must therefore be set before the first get call,
 * since later changes do not reach the shared instance. refreshToken runs on an IO coroutine,
 * waits one second, then reports a response built from the stored token and the default expiry
 * time.
 */
package com.example.mylibrary.api

import com.example.mylibrary.VitalityManager
import com.example.mylibrary.api.response.OnResponse
import com.example.mylibrary.api.response.RefreshTokenResponse
import com.example.mylibrary.utils.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {

        private const val HOST_SIT = "https://test.api.example"
        private const val HOST_UAT = "https://qa.api.example"
        private const val HOST_PROD = "https://api.example"

        var environment: Environment = Environment.SIT

        /**
         * When set, used instead of the environment's host, such as a stand-in on this machine.
         * Read, like environment, when the Retrofit instance is first built.
         */
        var customBaseUrl: String? = null

        private var INSTANCE: ApiClient? = null

        /**
         * Creates the client on first access and reuses it afterwards, so every caller shares one
         * lazily built Retrofit.
         */
        val instance: ApiClient
            get() = INSTANCE ?: ApiClient().also { INSTANCE = it }

        /**
         * A non-null customBaseUrl always wins; otherwise the environment picks the host, for
         * example UAT gives HOST_UAT.
         */
        val baseUrl
            get() = customBaseUrl ?: when (environment) {
                Environment.SIT -> HOST_SIT
                Environment.UAT -> HOST_UAT
                Environment.PROD -> HOST_PROD
            }
    }

    private val retrofit: Retrofit by lazy {
        val builder = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
        val client = OkHttpClient.Builder()
        client.addInterceptor(HeaderInterceptor())

        // Full request and response bodies are logged in every environment except PROD.
        if (environment != Environment.PROD) {
            val interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            client.addInterceptor(interceptor)
        }

        builder.client(client.build())
        builder.build()
    }

    fun <T> get(classOfService: Class<T>): T {
        return retrofit.create(classOfService)
    }

    /**
     * The callback runs on an IO dispatcher thread about one second later, not on the caller's
     * thread, and each call starts a new scope that nothing cancels.
     */
    fun refreshToken(onResponse: OnResponse<RefreshTokenResponse>) {
        CoroutineScope(Dispatchers.IO).launch {
            delay(1000)
            val token = VitalityManager.getToken()
            val refreshTokenResponse = RefreshTokenResponse(token, TimeUtils.getDefaultExpiredTime())
            onResponse.onSuccess(refreshTokenResponse)
        }
    }
}
