/*
 * Names the three backends that ApiClient maps to host addresses.
 */
package com.example.mylibrary.api

enum class Environment {
    SIT, UAT, PROD
}
