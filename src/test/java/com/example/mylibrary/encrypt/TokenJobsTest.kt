/*
 * Tests the token store and the refresh schedule built on WorkManager. setUp runs its steps in
 * order before any test stores a token or an expiry: install the Keystore provider, start a test
 * WorkManager, clear EncryptManager's cached preferences, then call init. setExpiredTime queues
 * one job tagged refresh_token, with a delay that runs until the expiry. Running that job stores a
 * new expiry and queues the next job.
 */
package com.example.mylibrary.encrypt

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.mylibrary.VitalityManager
import com.example.mylibrary.api.response.RefreshTokenResponse
import com.example.mylibrary.stubs.AndroidKeyStoreProvider
import com.example.mylibrary.worker.WorkerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TokenJobsTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        context = RuntimeEnvironment.getApplication()
        // Must be set up before setExpiredTime queues any work; the SynchronousExecutor runs
        // workers on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // EncryptManager keeps its preferences for the life of the process; each test has a new app.
        EncryptManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        VitalityManager.init(context)
    }

    /**
     * Polls every 50 ms and throws IllegalStateException "Timed out" after 10 s. Used where a
     * result can land after the call returns.
     */
    private fun eventually(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * Jobs that ran or were replaced stay listed in other states, so only ENQUEUED ones count.
     */
    private fun queuedRefreshes(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosByTag("refresh_token").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun tokensComeBackAndAreNotStoredInPlainText() {
        assertEquals("", VitalityManager.getToken())
        assertEquals("", VitalityManager.getRefreshToken())

        VitalityManager.encryptToken(context, "access-token-123")
        VitalityManager.encryptRefreshToken(context, "refresh-token-456")

        assertEquals("access-token-123", VitalityManager.getToken())
        assertEquals("refresh-token-456", VitalityManager.getRefreshToken())
        // Split on "<string", the four entries give five pieces. The wait is there because the
        // file may be written after the store calls return.
        val file = File(context.dataDir, "shared_prefs/secret_shared_prefs.xml")
        // Two Tink keysets and the two tokens.
        eventually { file.exists() && file.readText().split("<string").size == 5 }
        // Only the tokens' tails are searched for, so neither plain value may appear in the file.
        assertFalse(file.readText().contains("token-123"))
        assertFalse(file.readText().contains("token-456"))
    }

    @Test
    fun schedulingAgainReplacesTheQueuedRefreshWithADelayFromTheExpiry() {
        VitalityManager.setExpiredTime(context, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30))
        val first = queuedRefreshes().single()
        val expiry = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2)

        VitalityManager.setExpiredTime(context, expiry)

        val second = queuedRefreshes().single()
        // A new id shows that the queued job was replaced, not kept.
        assertNotEquals(first.id, second.id)
        assertEquals(expiry, EncryptManager.getExpiredTime(context))
        val delay = second.initialDelayMillis
        // The delay is the expiry minus the time of scheduling, clamped at zero: 2 h less the few
        // ms since expiry was computed, with 5 s of slack allowed.
        assertTrue("delay $delay", delay in TimeUnit.HOURS.toMillis(2) - 5_000..TimeUnit.HOURS.toMillis(2))
    }

    @Test
    fun theRefreshJobStoresTheTokenAndNewExpiryAndQueuesTheNext() {
        VitalityManager.encryptToken(context, "access-token-123")
        val expiry = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
        VitalityManager.setExpiredTime(context, expiry)
        val first = queuedRefreshes().single()

        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(first.id)
        // Marks the constraints and the one-minute delay as met, so the job runs now.
        driver.setInitialDelayMet(first.id)

        // The job queues its successor itself, so a new id shows that it has run.
        eventually { queuedRefreshes().any { it.id != first.id } }
        val newExpiry = EncryptManager.getExpiredTime(context)
        val lifetime = newExpiry - System.currentTimeMillis()
        // The new lifetime must lie between 59 minutes and one hour, which leaves room for the
        // time the job took.
        assertTrue("lifetime $lifetime", lifetime in TimeUnit.MINUTES.toMillis(59)..TimeUnit.HOURS.toMillis(1))
        assertEquals("access-token-123", VitalityManager.getToken())
        assertTrue(queuedRefreshes().single().initialDelayMillis > TimeUnit.MINUTES.toMillis(59))
        // The expiry renders as yyyy-MM-dd HH:mm:ss after the token and " - ".
        assertTrue(
            RefreshTokenResponse("t", newExpiry).toString()
                .matches(Regex("t - \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"))
        )

        WorkerManager.cancelAllWork(context)
        assertTrue(queuedRefreshes().isEmpty())
    }
}
