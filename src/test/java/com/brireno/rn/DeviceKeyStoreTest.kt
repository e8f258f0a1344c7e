/*
 * Checks DeviceKeyStore's two encoders: base64Url against the JDK's unpadded URL-safe encoder, and
 * toJwk writing x and y as 32 bytes each.
 */
package com.brireno.rn

import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceKeyStoreTest {
    @Test
    fun base64UrlIsUnpaddedWithTheUrlAlphabet() {
        // Lengths 0, 3, 2 and 1 give no tail and both padded tails, and -5, -1, -66 encode to the
        // two characters where the URL and standard alphabets differ.
        listOf(byteArrayOf(), byteArrayOf(-5, -1, -66), byteArrayOf(-5, -1), byteArrayOf(-1)).forEach {
            assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(it), DeviceKeyStore.base64Url(it))
        }
    }

    @Test
    fun toJwkWritesFixed32ByteCoordinates() {
        // A zero first byte leaves a 31-byte magnitude, which toJwk must pad back to 32.
        val x = BigInteger(1, ByteArray(32) { if (it == 0) 0 else 0x11 })
        // A set top bit makes BigInteger.toByteArray add a sign byte, giving 33 bytes unless toJwk
        // drops it.
        val y = BigInteger(1, ByteArray(32) { 0xf0.toByte() })
        val key =
            object : ECPublicKey {
                override fun getW() = ECPoint(x, y)
                override fun getParams() = null
                override fun getAlgorithm() = "EC"
                override fun getFormat() = "X.509"
                override fun getEncoded() = ByteArray(0)
            }
        val jwk = DeviceKeyStore.toJwk(key)
        assertArrayEquals(ByteArray(32) { if (it == 0) 0 else 0x11 }, Base64.getUrlDecoder().decode(jwk["x"]))
        assertArrayEquals(ByteArray(32) { 0xf0.toByte() }, Base64.getUrlDecoder().decode(jwk["y"]))
    }
}
