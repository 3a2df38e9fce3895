/*
 * One sleep stage reduced to display strings: formatted time range and stage name.
 */
package com.example.mylibrary.healthconnect

data class SleepStageData(
    val time: String,
    val stage: String,
)
