/*
 * Generates, inspects, deletes and uses P-256 signing keys in the Android Keystore, and encodes
 * their public halves as JWK maps. generate drives the flow: it clears the alias and creates the
 * key pair, trying StrongBox first when asked. It then reads the stored key back through classify
 * and isUserAuthenticationRequired, and either returns a GeneratedKey or deletes the key and
 * throws a DeviceKeyException. Each lookup opens the keystore afresh and addresses keys only by
 * alias, so no state is kept between calls; base64UrlDecode reverses base64Url.
 */
package com.brireno.rn

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Creates and signs with EC P-256 keys held in the Android Keystore.
 *
 * Private keys are never exported: the module only ever holds the alias and asks the platform
 * to sign on its behalf. When hardware is preferred, StrongBox is tried first and a regular
 * keystore key is generated if StrongBox is unavailable.
 */
internal object DeviceKeyStore {
    /**
     * Provider name shared by the KeyStore, KeyPairGenerator and KeyFactory lookups so all of them
     * address the same store.
     */
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val CURVE = "secp256r1"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    /**
     * Width of one P-256 coordinate; toJwk emits x and y at exactly this size, which
     * base64url-encodes to 43 characters each.
     */
    private const val COORDINATE_BYTES = 32

    /**
     * Result of generate; all fields but keyId are read back or derived after generation, and
     * attestationAvailable is true only for the two hardware levels, since UNSUPPORTED is thrown
     * before it is built.
     */
    data class GeneratedKey(
        val keyId: String,
        val publicKeyJwk: Map<String, String>,
        val protectionLevel: String,
        val userAuthenticationRequired: Boolean,
        val attestationAvailable: Boolean,
    )

    /**
     * Carries one of the ErrorCodes strings in code so callers can branch on it without parsing
     * the message.
     */
    class DeviceKeyException(
        val code: String,
        message: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    @Throws(
        DeviceKeyException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    /**
     * Returns only when the stored key classifies as hardware, or as OS_PROTECTED with
     * allowOsProtectedFallback set; every rejection deletes the new key before throwing.
     */
    fun generate(
        keyId: String,
        preferHardware: Boolean,
        allowOsProtectedFallback: Boolean,
        requireUserAuthentication: Boolean,
    ): GeneratedKey {
        /**
         * Clearing the alias first means an existing key under keyId is replaced, never reused.
         */
        deleteQuietly(keyId)

        val publicKey: ECPublicKey =
            (if (preferHardware && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    generateInternal(keyId, requireUserAuthentication, strongBox = true)
                } catch (e: ProviderException) {
                    // StrongBox is unavailable; retry without it.
                    deleteQuietly(keyId)
                    // A ProviderException from this plain retry is not caught and reaches the
                    // caller.
                    generateInternal(keyId, requireUserAuthentication, strongBox = false)
                }
            } else {
                generateInternal(keyId, requireUserAuthentication, strongBox = false)
            }) as? ECPublicKey
                ?: throw DeviceKeyException(
                    ErrorCodes.DEVICE_OS_PROTECTION_UNAVAILABLE,
                    "the platform did not return an EC public key",
                )

        /**
         * The level is read from the stored key, not from what was requested, so a StrongBox
         * fallback on a device with a TEE comes out as HARDWARE_TEE.
         */
        val level = classify(keyId)
        if (level == "UNSUPPORTED") {
            // The key could not be read back from the keystore; leave nothing behind.
            deleteQuietly(keyId)
            throw DeviceKeyException(ErrorCodes.DEVICE_OS_PROTECTION_UNAVAILABLE, "the platform cannot provide a non-exportable key on this device")
        }

        /**
         * With fallback disallowed, only HARDWARE_STRONGBOX or HARDWARE_TEE keys reach the return
         * below.
         */
        if (level == "OS_PROTECTED" && !allowOsProtectedFallback) {
            deleteQuietly(keyId)
            throw DeviceKeyException(
                ErrorCodes.DEVICE_HARDWARE_UNAVAILABLE,
                "hardware-backed key storage is required and this device has none",
            )
        }

        /**
         * userAuthenticationRequired comes from the stored key's KeyInfo and reads false if the
         * key cannot be loaded or inspected.
         */
        return GeneratedKey(
            keyId = keyId,
            publicKeyJwk = toJwk(publicKey),
            protectionLevel = level,
            userAuthenticationRequired = isUserAuthenticationRequired(keyId),
            attestationAvailable = level != "OS_PROTECTED",
        )
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    /**
     * Builds a sign-only P-256 key whose only digest is SHA-256, matching the SHA256withECDSA
     * signatures made in initSignature.
     */
    private fun generateInternal(
        keyId: String,
        requireUserAuthentication: Boolean,
        strongBox: Boolean,
    ): PublicKey {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)

        val spec = KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .apply {
                if (requireUserAuthentication) {
                    setUserAuthenticationRequired(true)
                    // Both branches demand authentication for every use: API 30 and later take a
                    // zero timeout with the allowed authenticator types, older releases the
                    // deprecated duration form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Each signature requires a fresh authentication.
                        setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(-1)
                    }
                    // A new biometric enrollment then permanently invalidates the key, which
                    // initSignature reports as DEVICE_KEY_INVALIDATED.
                    @Suppress("DEPRECATION")
                    setInvalidatedByBiometricEnrollment(true)
                }
                // The SDK check is repeated here because setIsStrongBoxBacked exists only from API
                // 28.
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()

        generator.initialize(spec)
        // Only the public half is returned; the private key stays in the keystore under keyId.
        return generator.generateKeyPair().public
    }

    /** Security level and how it was determined, for the classification that was actually used. */
    data class Classification(val level: String, val basis: String)

    /**
     * Drops the basis; generate compares the returned string against the level names produced
     * below.
     */
    fun classify(keyId: String): String = classifyWithBasis(keyId).level

    /** Classifies a key and records which platform property justified the level. */
    fun classifyWithBasis(keyId: String): Classification {
        // A key that is absent or cannot be loaded is the only path to UNSUPPORTED.
        val privateKey = loadPrivateKey(keyId) ?: return Classification("UNSUPPORTED", "key absent from the keystore")
        return try {
            // KeyInfo is obtained through a KeyFactory of the same provider, since the key
            // material itself cannot be read.
            val factory = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
            val info = factory.getKeySpec(privateKey, KeyInfo::class.java)
            // Below API 31 only the isInsideSecureHardware boolean exists, which cannot tell
            // StrongBox from TEE, so HARDWARE_STRONGBOX is never reported there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Exact platform enum; never inferred from booleans or device naming.
                when (val level = info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> Classification("HARDWARE_STRONGBOX", "securityLevel=STRONGBOX")
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> Classification("HARDWARE_TEE", "securityLevel=TRUSTED_ENVIRONMENT")
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> Classification("HARDWARE_TEE", "securityLevel=UNKNOWN_SECURE")
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> Classification("OS_PROTECTED", "securityLevel=SOFTWARE")
                    else -> Classification("OS_PROTECTED", "securityLevel unrecognised: $level")
                }
            } else {
                @Suppress("DEPRECATION")
                val inside = info.isInsideSecureHardware
                if (inside) Classification("HARDWARE_TEE", "pre-31 isInsideSecureHardware=true")
                else Classification("OS_PROTECTED", "pre-31 isInsideSecureHardware=false")
            }
        } catch (e: Exception) {
            // Any failure while reading properties degrades to OS_PROTECTED, so generate keeps
            // such a key only when fallback is allowed.
            Classification("OS_PROTECTED", "properties unreadable: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Absent keys and unreadable properties both give false, so false does not show that the key
     * exists.
     */
    fun isUserAuthenticationRequired(keyId: String): Boolean {
        val privateKey = loadPrivateKey(keyId) ?: return false
        return try {
            val factory = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
            factory.getKeySpec(privateKey, KeyInfo::class.java).isUserAuthenticationRequired
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Keystore errors count as absence here too.
     */
    fun exists(keyId: String): Boolean = loadPrivateKey(keyId) != null

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * The containsAlias check makes deleting an absent alias a no-op; keystore errors propagate,
     * unlike in deleteQuietly.
     */
    fun delete(keyId: String) {
        // The Android keystore must be loaded with a null parameter before any lookup.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (keyStore.containsAlias(keyId)) {
            keyStore.deleteEntry(keyId)
        }
    }

    private fun deleteQuietly(keyId: String) {
        try {
            delete(keyId)
        } catch (_: Exception) {
            // Best effort only: a failing cleanup must not mask the original error.
        }
    }

    /**
     * Keystore failures and entries that are not private keys both yield null, so callers cannot
     * tell them apart.
     */
    fun loadPrivateKey(keyId: String): PrivateKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.getKey(keyId, null) as? PrivateKey
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The key is taken from the certificate stored with the pair; null covers absence, non-EC keys
     * and keystore errors.
     */
    fun loadPublicKey(keyId: String): ECPublicKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.getCertificate(keyId)?.publicKey as? ECPublicKey
        } catch (_: Exception) {
            null
        }
    }

    /** A signature initialised for the key, or a typed error describing why it cannot be used. */
    @Throws(DeviceKeyException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun initSignature(keyId: String): Signature {
        val privateKey = loadPrivateKey(keyId)
            ?: throw DeviceKeyException(ErrorCodes.DEVICE_KEY_NOT_FOUND, "no key with that identifier is in the platform key store")

        return Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            try {
                // Only permanent invalidation is translated; other InvalidKeyException cases
                // propagate unchanged.
                initSign(privateKey)
            } catch (e: KeyPermanentlyInvalidatedException) {
                throw DeviceKeyException(ErrorCodes.DEVICE_KEY_INVALIDATED, "the key was permanently invalidated by the platform", e)
            }
        }
    }

    /**
     * Returns each DER certificate in standard unwrapped Base64, joined by commas in keystore
     * order; fewer than two certificates, a missing alias or a keystore error give null.
     */
    fun attestationChain(keyId: String): String? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val chain = keyStore.getCertificateChain(keyId) ?: return null
            if (chain.size < 2) null else chain.joinToString(",") { certificate ->
                Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
            }
        } catch (_: Exception) {
            null
        }
    }

    @Throws(DeviceKeyException::class)
    fun toJwk(publicKey: ECPublicKey): Map<String, String> {
        // affineX and affineY are unsigned values, but BigInteger.toByteArray is two's complement,
        // hence fixedWidth.
        val point = publicKey.w
        // Coordinates must be fixed-width: 32 bytes each, no sign byte, left-padded with zeros.
        return linkedMapOf(
            "kty" to "EC",
            "crv" to "P-256",
            "x" to base64Url(fixedWidth(point.affineX)),
            "y" to base64Url(fixedWidth(point.affineY)),
        )
    }

    @Throws(DeviceKeyException::class)
    private fun fixedWidth(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        // A coordinate with its top bit set gives 33 bytes led by zero and loses that byte; one
        // like 0x00AB... gives 31 bytes and gains a zero on the left; wider input is rejected.
        return when {
            raw.size == COORDINATE_BYTES -> raw
            raw.size == COORDINATE_BYTES + 1 && raw[0].toInt() == 0 -> raw.copyOfRange(1, raw.size)
            raw.size < COORDINATE_BYTES -> ByteArray(COORDINATE_BYTES).also {
                System.arraycopy(raw, 0, it, COORDINATE_BYTES - raw.size, raw.size)
            }
            else -> throw DeviceKeyException(ErrorCodes.DEVICE_KEY_INVALID, "coordinate is wider than P-256")
        }
    }

    /**
     * Uses the URL-safe alphabet with no padding: three bytes become four characters, and a tail
     * of 1 or 2 bytes becomes 2 or 3. For 32 bytes, ten full groups give 40 characters and the
     * tail 3 more.
     */
    fun base64Url(raw: ByteArray): String {
        // (n*4+2)/3 is exactly the unpadded length, e.g. 43 for 32 bytes, so the builder never
        // grows.
        val out = StringBuilder((raw.size * 4 + 2) / 3)
        var i = 0
        while (i + 2 < raw.size) {
            // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
            val v = (raw[i].toInt() and 0xFF shl 16) or (raw[i + 1].toInt() and 0xFF shl 8) or (raw[i + 2].toInt() and 0xFF)
            out.append(BASE64_URL_ALPHABET[v ushr 18 and 0x3F])
            out.append(BASE64_URL_ALPHABET[v ushr 12 and 0x3F])
            out.append(BASE64_URL_ALPHABET[v ushr 6 and 0x3F])
            out.append(BASE64_URL_ALPHABET[v and 0x3F])
            i += 3
        }
        val remaining = raw.size - i
        if (remaining > 0) {
            // Missing bytes count as zero, so the last character carries zero low bits, as
            // base64UrlDecode requires.
            var v = (raw[i].toInt() and 0xFF) shl 16
            if (remaining == 2) v = v or ((raw[i + 1].toInt() and 0xFF) shl 8)
            out.append(BASE64_URL_ALPHABET[v ushr 18 and 0x3F])
            out.append(BASE64_URL_ALPHABET[v ushr 12 and 0x3F])
            if (remaining == 2) out.append(BASE64_URL_ALPHABET[v ushr 6 and 0x3F])
        }
        return out.toString()
    }

    fun base64UrlDecode(text: String): ByteArray {
        // A length of 1 mod 4 cannot come from whole bytes, since one leftover character holds
        // only 6 bits.
        require(text.length % 4 != 1) { "invalid base64url length" }
        require(text.none { it == '=' }) { "base64url must be unpadded" }
        // Six bits per character, rounded down: 43 characters give 258 bits, so 32 bytes.
        val out = ByteArray(text.length * 6 / 8)
        var buffer = 0
        var bits = 0
        var written = 0
        for (ch in text) {
            val value = BASE64_URL_ALPHABET.indexOf(ch)
            require(value >= 0) { "invalid base64url character" }
            buffer = (buffer shl 6) or value
            bits += 6
            // Each full byte is emitted and masked off, so buffer never holds more than 13 bits.
            if (bits >= 8) {
                bits -= 8
                out[written++] = (buffer ushr bits).toByte()
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        // Leftover bits must be zero so each byte string has exactly one accepted encoding; for 43
        // characters these are the final 2 bits.
        require(buffer == 0) { "non-canonical base64url trailing bits" }
        return out
    }

    /**
     * A character's index is its 6-bit value, and the decoder looks values up in this same string.
     */
    private const val BASE64_URL_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

}
