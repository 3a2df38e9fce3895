package com.example.mylibrary.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.mylibrary.api.ApiClient
import com.example.mylibrary.api.response.ErrorResponse
import com.example.mylibrary.api.response.OnResponse
import com.example.mylibrary.api.response.RefreshTokenResponse
import com.example.mylibrary.encrypt.EncryptManager
import java.util.concurrent.CountDownLatch

/**
 * The context is kept so the asynchronous success callback can store the token and schedule the
 * next run.
 */
class RefreshTokenWorker(val context: Context, workerParams: WorkerParameters): Worker(
    context,
    workerParams) {
    override fun doWork(): Result {

        val apiClient = ApiClient()
        // The refresh answers on another thread, so the work waits for it. A successful refresh
        // schedules the next run; a failed one is retried with WorkManager's backoff.
        val answered = CountDownLatch(1)
        var result = Result.success()
        apiClient.refreshToken(object : OnResponse<RefreshTokenResponse> {
            override fun onSuccess(response: RefreshTokenResponse) {
                Log.e("VitalitySdk", "response: expiredTime=${response.expiredTime}")
                // The new access token is stored before its expiry time is saved and before the
                // next run is scheduled.
                EncryptManager.encryptToken(context, response.accessToken)
                EncryptManager.setExpiredTime(context, response.expiredTime)

                // 刷新 token 成功後，排定下一次 token 刷新的任務
                WorkerManager.scheduleOneTimeRefreshTokenRequest(context)
                answered.countDown()
            }

            override fun onFail(errorResponse: ErrorResponse) {
                result = Result.retry()
                answered.countDown()
            }
        })
        answered.await()
        return result
    }
}
