/*
 * Produces a compact JWS string by building a JSON header, base64url-encoding it with
 * DeviceKeyStore.base64Url, joining it with a payload the caller has already encoded, and signing
 * that input with the caller's Signature. The provider returns its signature in DER form, and this
 * object parses it strictly and rewrites it as a 64-byte R||S block. The Signature must be
 * initialised for signing before sign is called, or update throws. The object keeps no state
 * between calls.
 */
package com.brireno.rn

import java.security.Signature

/**
 * Builds a compact JWS of the form `header.payload.signature` signed with ES256.
 */
internal object JwsBuilder {

    /**
     * [payloadBase64Url] is already base64url-encoded and is used as the JWS payload as is.
     */
    fun sign(signature: Signature, keyId: String, type: String, payloadBase64Url: String): String {
        val header = """{"alg":"ES256","kid":"${escape(keyId)}","typ":"${escape(type)}"}"""
        val encodedHeader = DeviceKeyStore.base64Url(header.toByteArray(Charsets.UTF_8))
        val signingInput = "$encodedHeader.$payloadBase64Url"

        // ASCII is enough here because both parts are base64url text, so the bytes signed match
        // the characters before the final dot of the result.
        signature.update(signingInput.toByteArray(Charsets.US_ASCII))
        val joseSignature = derToJose(signature.sign())

        return "$signingInput.${DeviceKeyStore.base64Url(joseSignature)}"
    }

    /**
     * Backslashes are replaced before quotes, so the backslashes added in front of quotes are not
     * doubled a second time.
     */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Converts a DER-encoded ECDSA signature (SEQUENCE { INTEGER r, INTEGER s }) into the fixed-width
     * IEEE P1363 encoding JOSE/JWS requires: `R || S`, each left-padded to the P-256 coordinate byte width.
     */
    fun derToJose(der: ByteArray): ByteArray {
        // The 72-byte maximum is a 2-byte sequence header plus two integers, each with a 2-byte
        // header and up to 33 value bytes. The 8-byte minimum is the same layout with 1-byte
        // integers.
        require(der.size in 8..72) { "invalid P-256 DER signature length" }
        require(der[0] == 0x30.toByte()) { "not a DER sequence" }

        val sequenceLength = readLength(der, 1)
        val elementsStart = sequenceLength.nextOffset
        // The sequence length must cover exactly the rest of the array, which rejects both
        // truncated and padded input.
        require(sequenceLength.value == der.size - elementsStart) { "invalid DER sequence length" }

        val r = readInteger(der, elementsStart, "R")
        val s = readInteger(der, r.nextOffset, "S")
        require(s.nextOffset == der.size) { "trailing data after ECDSA signature" }

        return ByteArray(64).also { jose ->
            fixedWidth(r.value).copyInto(jose, 0)
            fixedWidth(s.value).copyInto(jose, COORDINATE_BYTES)
        }
    }

    private fun readLength(der: ByteArray, start: Int): ParsedLength {
        require(start < der.size) { "missing DER length" }
        val first = der[start].toInt() and 0xff
        if (first < 0x80) return ParsedLength(first, start + 1)

        // Only the one-byte long form 0x81 is accepted, which reaches 255 and covers every P-256
        // signature. A value below 0x80 there is rejected because the short form should have been
        // used.
        require(first == 0x81) { "unsupported DER length encoding" }
        require(start + 1 < der.size) { "missing long-form DER length" }
        val value = der[start + 1].toInt() and 0xff
        require(value >= 0x80) { "non-canonical DER length" }
        return ParsedLength(value, start + 2)
    }

    private fun readInteger(der: ByteArray, start: Int, name: String): ParsedInteger {
        require(start < der.size && der[start] == 0x02.toByte()) { "no $name integer" }
        val length = readLength(der, start + 1)
        // The 33-byte limit allows a 32-byte scalar plus a leading zero that keeps its top bit
        // from reading as a sign bit.
        require(length.value in 1..33) { "invalid $name integer length" }
        val valueEnd = length.nextOffset + length.value
        require(valueEnd <= der.size) { "truncated $name integer" }

        val value = der.copyOfRange(length.nextOffset, valueEnd)
        require((value[0].toInt() and 0x80) == 0) { "$name integer is negative" }
        // A leading zero is allowed only when the next byte has its top bit set. For example, 00
        // 7F is rejected and 00 80 is accepted.
        require(value.size == 1 || value[0] != 0.toByte() || (value[1].toInt() and 0x80) != 0) {
            "non-canonical $name integer"
        }
        return ParsedInteger(value, valueEnd)
    }

    private fun fixedWidth(encoded: ByteArray): ByteArray {
        // Strips the sign-padding zero from a 33-byte integer, so 00 followed by 32 bytes becomes
        // those 32 bytes.
        val unsigned = if (encoded.size == COORDINATE_BYTES + 1 && encoded[0] == 0.toByte()) {
            encoded.copyOfRange(1, encoded.size)
        } else {
            encoded
        }
        if (unsigned.size == COORDINATE_BYTES) return unsigned
        check(unsigned.size < COORDINATE_BYTES) { "ECDSA scalar is wider than P-256" }

        val padded = ByteArray(COORDINATE_BYTES)
        // Shorter scalars are right-aligned. For example, a 31-byte R fills offsets 1 to 31 and
        // leaves a zero at offset 0.
        unsigned.copyInto(padded, COORDINATE_BYTES - unsigned.size)
        return padded
    }

    private const val COORDINATE_BYTES = 32

    private data class ParsedLength(val value: Int, val nextOffset: Int)

    private data class ParsedInteger(val value: ByteArray, val nextOffset: Int)
}
