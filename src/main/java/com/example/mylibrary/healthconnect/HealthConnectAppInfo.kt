package com.example.mylibrary.healthconnect

import android.graphics.drawable.Drawable

/**
 * An app that offers Health Connect data, as the package manager lists it.
 */
data class HealthConnectAppInfo(
    val packageName: String,
    val name: String,
    val icon: Drawable?
)
