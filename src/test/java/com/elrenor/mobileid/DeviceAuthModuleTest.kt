package com.elrenor.mobileid

import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import device.ShadowBiometricPrompt
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAuthModuleTest {
    private val caller = JsCaller()

    /**
     * Gives the newest result line, so it expects the line to settle a promise; otherwise it
     * returns an older line or throws on an empty list.
     */
    private fun result(line: String): String {
        caller.run(line)
        return caller.results.last()
    }

    /**
     * A rejection line is not JSON, so JSONObject throws and the test fails at that call.
     */
    private fun resolved(line: String) = JSONObject(result(line).removePrefix("resolve "))

    /**
     * Generates key k1 unless other options are passed, and keeps only its public JWK.
     */
    private fun generate(options: String = """{"keyId":"k1"}""") =
        resolved("generateDeviceKey [$options]").getJSONObject("publicKeyJwk")

    private fun level(options: String) =
        resolved("generateDeviceKey [$options]").getString("protectionLevel")

    /** Approves the open prompt and checks the JWS that it brings against the key's JWK. */
    private fun approveAndVerify(jwk: JSONObject, typ: String) {
        caller.run("approve")
        // The resolved value is the JWS as a quoted JSON string; without the quotes, splitting on
        // dots gives the header, payload and signature segments.
        val parts = caller.results.last().removePrefix("resolve ").trim('"').split(".")
        val header = JSONObject(String(Base64.getUrlDecoder().decode(parts[0])))
        // Joins alg, kid and typ so that one assertion checks all three; kid must be the key id
        // k1.
        assertEquals("ES256/k1/$typ", "${header["alg"]}/${header["kid"]}/${header["typ"]}")
        // The payload segment must come back exactly as the sign calls passed it in.
        assertEquals("eyJhIjoxfQ", parts[1])
        // Builds the P-256 domain parameters so that the JWK's bare x and y can be turned back
        // into a public key.
        val params =
            AlgorithmParameters.getInstance("EC")
                .apply { init(ECGenParameterSpec("secp256r1")) }
                .getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(coordinate(jwk, "x"), coordinate(jwk, "y"))
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params)))
        // The signing input is the header and payload segments joined by a dot.
        verifier.update("${parts[0]}.${parts[1]}".toByteArray())
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])))
    }

    /**
     * Signum 1 reads the decoded bytes as unsigned, so a coordinate whose first byte has its top
     * bit set stays positive.
     */
    private fun coordinate(jwk: JSONObject, name: String) =
        BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString(name)))

    @Test
    fun generateDeviceKeyResolvesAnEs256KeyWithItsJwk() {
        val key = resolved("""generateDeviceKey [{"keyId":"k1"}]""")
        // Joins three fields into one string so a single assertion checks the id, the algorithm
        // and the level on a device with no hardware level.
        assertEquals("k1 ES256 OS_PROTECTED", "${key["keyId"]} ${key["algorithm"]} ${key["protectionLevel"]}")
        assertTrue(key.getBoolean("userAuthenticationRequired"))
        assertFalse(key.getBoolean("attestationAvailable"))
        val jwk = key.getJSONObject("publicKeyJwk")
        // 43 characters is the unpadded base64url length of 32 bytes: 256 bits divided by 6 bits
        // per character is 42.67, rounded up to 43.
        assertEquals("EC P-256 43 43", "${jwk["kty"]} ${jwk["crv"]} ${jwk.getString("x").length} ${jwk.getString("y").length}")
    }

    @Test
    fun generateDeviceKeyGradesTheKeyAsTheDeviceMadeIt() {
        caller.run("device tee")
        // StrongBox is preferred but missing: the key falls back to the TEE.
        assertEquals("HARDWARE_TEE", level("""{"keyId":"k1"}"""))
        // Adds a StrongBox to the TEE device, so the same default request for k1 now lands in it.
        caller.run("device strongbox")
        assertEquals("HARDWARE_STRONGBOX", level("""{"keyId":"k1"}"""))
        // With preferHardware false no StrongBox is asked for, so the key stays on the TEE
        // although one exists.
        assertEquals("HARDWARE_TEE", level("""{"keyId":"k2","preferHardware":false}"""))
    }

    @Test
    fun generateDeviceKeyRejections() {
        // A missing keyId is rejected before any key is made.
        assertTrue(result("generateDeviceKey [{}]").startsWith("reject DEVICE_KEY_INVALID keyId is required"))
        // The default device is at software level, so refusing the OS-protected fallback leaves no
        // acceptable key.
        assertTrue(
            result("""generateDeviceKey [{"keyId":"k1","allowOsProtectedFallback":false}]""")
                .startsWith("reject DEVICE_HARDWARE_UNAVAILABLE")
        )
        // The rejected request left no key k1 behind.
        assertFalse(resolved("""getDeviceKeyStatus ["k1"]""").getBoolean("exists"))

        // Without a lock screen BiometricManager reports that it cannot authenticate. A key that
        // needs user authentication is then refused, while one that does not is still made.
        caller.run("device no-lock-screen")
        assertTrue(result("""generateDeviceKey [{"keyId":"k1"}]""").startsWith("reject USER_AUTHENTICATION_UNAVAILABLE"))
        val key = resolved("""generateDeviceKey [{"keyId":"k1","requireUserAuthentication":false}]""")
        assertFalse(key.getBoolean("userAuthenticationRequired"))
    }

    @Test
    fun getDeviceKeyStatusReportsTheKeyAndItsInvalidation() {
        caller.run("device tee")
        generate()
        val status = resolved("""getDeviceKeyStatus ["k1"]""")
        // The protection basis names the TRUSTED_ENVIRONMENT security level that "device tee" set
        // for the keystore.
        assertEquals(
            "true false HARDWARE_TEE securityLevel=TRUSTED_ENVIRONMENT true",
            listOf("exists", "invalidated", "protectionLevel", "protectionBasis", "userAuthenticationRequired")
                .joinToString(" ") { status[it].toString() }
        )
        // Enrolment invalidates keys that require user authentication and are invalidated by
        // biometric enrolment, and k1 is expected to be one.
        caller.run("enrol")
        assertTrue(resolved("""getDeviceKeyStatus ["k1"]""").getBoolean("invalidated"))
        // An unknown key id resolves with exactly these three fields rather than rejecting.
        assertEquals("""{"keyId":"k2","exists":false,"invalidated":false}""", result("""getDeviceKeyStatus ["k2"]""").removePrefix("resolve "))
    }

    @Test
    fun deleteDeviceKeyRemovesTheKey() {
        generate()
        // Deleting resolves with null, and the status check then finds no key.
        assertEquals("resolve null", result("""deleteDeviceKey ["k1"]"""))
        assertFalse(resolved("""getDeviceKeyStatus ["k1"]""").getBoolean("exists"))
    }

    @Test
    fun getAttestationGivesTheChainOnAnAttestingDeviceOnly() {
        generate()
        assertEquals("resolve null", result("""getAttestation ["k1"]"""))

        caller.run("device tee")
        caller.run("device attesting")
        val jwk = generate()
        val attestation = resolved("""getAttestation ["k1"]""")
        assertEquals("ANDROID_KEY_ATTESTATION", attestation["format"])
        // Evidence is the certificate chain as standard-base64 DER certificates joined by commas,
        // leaf first.
        val chain =
            attestation.getString("evidence").split(",").map {
                CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it)))
            }
        assertEquals(2, chain.size)
        // verify throws unless the root's key signed the leaf, which would fail the test.
        chain[0].verify(chain[1].publicKey)
        // The leaf certifies the same key that the JWK describes, compared on its x coordinate.
        assertEquals(coordinate(jwk, "x"), (chain[0].publicKey as ECPublicKey).w.affineX)
    }

    @Test
    fun signBindingPayloadGivesAJwsThatVerifies() {
        val jwk = generate()
        // A binding call takes no prompt options, so the module's own registration copy is shown
        // and device credential is allowed next to strong biometrics.
        caller.run("""signBindingPayload ["k1", "eyJhIjoxfQ", "binding+jwt"]""")
        val prompt = ShadowBiometricPrompt.shown()
        assertEquals("Register this device", prompt.title)
        assertEquals("Confirm that you want to register this device for approvals.", prompt.description)
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, prompt.allowedAuthenticators)
        // Only generate's result is there yet: the signing promise stays open until the prompt is
        // answered.
        assertEquals(1, caller.results.size)
        approveAndVerify(jwk, "binding+jwt")
    }

    @Test
    fun signVerificationPayloadShowsTheCallersPromptAndGivesAJwsThatVerifies() {
        val jwk = generate()
        caller.run(
            """signVerificationPayload ["k1", "eyJhIjoxfQ", "approval+jwt", {"title":"Sign in?","subtitle":"Acme",""" +
                """"description":"From Berlin","cancelLabel":"Not now","allowDeviceCredential":false}]"""
        )
        val prompt = ShadowBiometricPrompt.shown()
        // With device credential off the prompt shows a negative button, here labelled with the
        // caller's cancelLabel.
        assertEquals("Sign in? Acme From Berlin Not now", "${prompt.title} ${prompt.subtitle} ${prompt.description} ${prompt.negativeButtonText}")
        assertEquals(BIOMETRIC_STRONG, prompt.allowedAuthenticators)
        approveAndVerify(jwk, "approval+jwt")
    }

    @Test
    fun signVerificationPayloadFallsBackToTheDefaultCopy() {
        generate()
        // Empty options give the default title and allow device credential.
        caller.run("""signVerificationPayload ["k1", "eyJhIjoxfQ", "approval+jwt", {}]""")
        assertEquals("Approve request", ShadowBiometricPrompt.shown().title)
        assertEquals(BIOMETRIC_STRONG or DEVICE_CREDENTIAL, ShadowBiometricPrompt.shown().allowedAuthenticators)
        // Cancelling settles the first prompt before a second one is opened.
        caller.run("cancel")
        caller.run("""signVerificationPayload ["k1", "eyJhIjoxfQ", "approval+jwt", {"allowDeviceCredential":false}]""")
        // With no cancelLabel and device credential off, the negative button reads Cancel.
        assertEquals("Cancel", ShadowBiometricPrompt.shown().negativeButtonText)
    }

    @Test
    fun signingRejections() {
        val sign = """signBindingPayload ["k1", "eyJhIjoxfQ", "binding+jwt"]"""
        // An unknown key is rejected before any prompt is shown.
        assertTrue(result(sign).startsWith("reject DEVICE_KEY_NOT_FOUND"))
        assertNull(ShadowBiometricPrompt.shown())

        generate()
        caller.run(sign)
        assertEquals("reject USER_AUTHENTICATION_CANCELLED the user dismissed the authentication prompt", result("cancel"))
        caller.run(sign)
        // Prompt error code 7 is expected to be reported as a lockout.
        assertEquals(
            "reject USER_AUTHENTICATION_UNAVAILABLE biometric authentication is locked out on this device",
            result("error 7")
        )

        // Pausing clears the React context's current activity, so signing has nothing to show a
        // prompt on. Resuming restores it for the steps that follow.
        caller.activity.pause()
        assertTrue(result(sign).startsWith("reject USER_AUTHENTICATION_UNAVAILABLE no foreground activity"))
        caller.activity.resume()

        caller.run("enrol")
        // After enrolment the key is invalid, and the test expects rejection with no prompt
        // opened.
        assertTrue(result(sign).startsWith("reject DEVICE_KEY_INVALIDATED"))
        assertNull(ShadowBiometricPrompt.shown())
    }
}
