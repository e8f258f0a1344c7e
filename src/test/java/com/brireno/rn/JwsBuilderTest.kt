package com.brireno.rn

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JwsBuilderTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun derToJosePadsShortScalarsAndDropsTheSignByte() {
        val s = IntArray(32) { 0x80 + it % 0x80 }
        val der = bytes(0x30, 0x26, 0x02, 0x01, 0x01, 0x02, 0x21, 0x00, *s)
        val expected = ByteArray(31) + bytes(0x01) + bytes(*s)
        assertArrayEquals(expected, JwsBuilder.derToJose(der))
    }

    @Test
    fun derToJoseRejectsMalformedSignatures() {
        listOf(
            // long-form length below 0x80
            bytes(0x30, 0x81, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01),
            // a leading zero that is not a sign byte
            bytes(0x30, 0x07, 0x02, 0x02, 0x00, 0x7f, 0x02, 0x01, 0x01),
            // a negative integer
            bytes(0x30, 0x06, 0x02, 0x01, 0x80, 0x02, 0x01, 0x01),
            // trailing data inside the sequence
            bytes(0x30, 0x08, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01, 0x05, 0x00),
            // a sequence length that is not the rest of the input
            bytes(0x30, 0x07, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01),
        ).forEach { der -> assertThrows(IllegalArgumentException::class.java) { JwsBuilder.derToJose(der) } }
    }
}
