/*
 * Keeps one delayed token refresh pending in WorkManager, tagged so it can be found again.
 * RefreshTokenWorker calls back into the scheduler after each successful refresh, so the runs form
 * a chain of one-time requests. The two methods share only the tag.
 */
package com.example.mylibrary.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.mylibrary.utils.TimeUtils
import java.util.concurrent.TimeUnit

object WorkerManager {

    /**
     * Both methods use this tag, so cancelAllWork reaches every request this scheduler has
     * enqueued.
     */
    private const val REFRESH_TOKEN_TAG = "refresh_token"

    /**
     * Cancels by tag before enqueueing, so earlier requests are dropped and only the new one stays
     * pending. The run waits the computed delay in milliseconds and needs a connected network.
     */
    fun scheduleOneTimeRefreshTokenRequest(context: Context) {
        // 設置限制條件
        val constraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 取得 WorkManager 實例
        val workManager = WorkManager.getInstance(context)

        // 計算下一次 refresh token 的間隔時間(毫秒)
        val refreshTokenIntervalTime = TimeUtils.calculateDelayTime(context)

        // 創建 OneTime 的 WorkRequest
        val request =
            OneTimeWorkRequestBuilder<RefreshTokenWorker>()
                .setConstraints(constraint)
                .setInitialDelay(refreshTokenIntervalTime, TimeUnit.MILLISECONDS)
                .addTag(REFRESH_TOKEN_TAG)
                .build()

        // 取消所有同標籤的 Worker
        workManager.cancelAllWorkByTag(REFRESH_TOKEN_TAG)

        // 排程 request
        workManager.enqueue(request)

        Log.e(
            "VitalitySdk",
            "Request refresh token after ${TimeUtils.getTimeText(refreshTokenIntervalTime)}"
        )
    }

    /**
     * Cancels by tag without scheduling a new request, which ends the refresh chain.
     */
    fun cancelAllWork(context: Context){
        // 取得 WorkManager 實例
        val workManager = WorkManager.getInstance(context)

        // 取消所有同標籤的 Worker
        workManager.cancelAllWorkByTag(REFRESH_TOKEN_TAG)
    }
}
