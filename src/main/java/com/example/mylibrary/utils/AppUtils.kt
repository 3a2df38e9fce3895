package com.example.mylibrary.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Device helpers. getDeviceId never returns null.
 */
object AppUtils {

    /**
     * This device's ANDROID_ID, or "" when the device gives none.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
