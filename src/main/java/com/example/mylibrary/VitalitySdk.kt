/*
 * Exposes one function that returns the sum of two integers.
 */
package com.example.mylibrary

class VitalitySdk {

    fun add(a: Int, b: Int): Int {
        return a + b
    }

}
