/*
 * Checks VitalitySdk.add: 2 + 3 gives 5, and Int.MAX_VALUE + 1 wraps to Int.MIN_VALUE.
 */
package com.example.mylibrary

import org.junit.Assert.assertEquals
import org.junit.Test

class VitalitySdkTest {

    @Test
    fun addSumsAndWrapsPastIntMax() {
        assertEquals(5, VitalitySdk().add(2, 3))
        assertEquals(Int.MIN_VALUE, VitalitySdk().add(Int.MAX_VALUE, 1))
    }
}
