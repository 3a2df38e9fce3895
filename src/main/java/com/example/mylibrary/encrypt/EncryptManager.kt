/*
 * Keeps the access token, refresh token and expiry time in one encrypted preferences file shared
 * by the whole process. The file is opened lazily by the first accessor called and then cached, so
 * every later call reuses it whatever Context it receives. Writes use apply(), so they reach disk
 * asynchronously while a read straight after already sees the new in-memory value.
 */
package com.example.mylibrary.encrypt

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal object EncryptManager {

    private const val KEY_VITALITY_TOKEN = "key_vitality_token"
    private const val KEY_VITALITY_REFRESH_TOKEN = "key_vitality_refresh_token"
    private const val KEY_EXPIRED_TIME = "key_expired_time"

    private var sharedPreferences: SharedPreferences? = null

    /**
     * Returns the cached instance, or builds it once via createEncryptedSharedPreferences and
     * stores it for later calls.
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return sharedPreferences ?: run {
            createEncryptedSharedPreferences(context).also { sharedPreferences = it }
        }
    }

    fun encryptToken(context: Context, accessToken: String) {
        getSharedPreferences(context).edit().putString(KEY_VITALITY_TOKEN, accessToken).apply()
    }

    fun encryptRefreshToken(context: Context, refreshToken: String) {
        getSharedPreferences(context).edit()
            .putString(KEY_VITALITY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun getToken(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_VITALITY_TOKEN, "")
    }

    fun getRefreshToken(context: Context): String? {
        return getSharedPreferences(context).getString(KEY_VITALITY_REFRESH_TOKEN, "")
    }

    fun setExpiredTime(context: Context, expiredTime: Long) {
        getSharedPreferences(context).edit().putLong(KEY_EXPIRED_TIME, expiredTime).apply()
    }

    fun getExpiredTime(context: Context): Long {
        // Gives 0 when no expiry has been saved, including after clear().
        return getSharedPreferences(context).getLong(KEY_EXPIRED_TIME, 0)
    }

    fun clear(context: Context) {
        getSharedPreferences(context).edit().clear().apply()
    }

    /**
     * The master key is held in the Android keystore; key names use AES-256-SIV so lookups stay
     * deterministic, values use AES-256-GCM.
     */
    private fun createEncryptedSharedPreferences(context: Context): SharedPreferences {
        val masterKey: MasterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            "secret_shared_prefs", // Tên file SharedPreferences
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, // Encrypt khóa
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM// Encrypt giá trị
        )
    }
}
