/*
 * Exposes device-key operations to JavaScript as a React Native bridge module, handing key
 * storage, status, deletion and attestation to DeviceKeyStore and JWS assembly to JwsBuilder. Both
 * signing entry points build a PromptStrings value and funnel into signWithAuthentication. That
 * method prepares a Signature first, then shows BiometricPrompt on the UI thread, and signs only
 * inside the success callback, using the signature handed back by the prompt. Failures become
 * promise rejections that carry an ErrorCodes value, except in getAttestation, which resolves null
 * instead.
 */
package com.brireno.rn

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * The Android side of the device-key operations: key generation, signing
 * behind a user-authentication prompt, status, deletion and attestation.
 *
 * `signWithAuthentication` drives `BiometricPrompt` with the Signature inside
 * `CryptoObject`, so the key is only usable after the user has authenticated.
 *
 * Every rejection carries a stable `code`, a developer-readable `message` and,
 * where there is one, the cause.
 */
class DeviceAuthModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under NAME, so changing the constant changes the name the
     * script side must use.
     */
    override fun getName(): String = NAME

    /**
     * Resolves with a map holding keyId, a fixed ES256 algorithm, the public JWK, the protection
     * level and the two capability flags that DeviceKeyStore reports.
     */
    @ReactMethod
    fun generateDeviceKey(options: ReadableMap, promise: Promise) {
        try {
            // A null keyId throws DeviceKeyException, which the first catch below turns into a
            // DEVICE_KEY_INVALID rejection.
            val keyId =
                options.getString("keyId")
                    ?: throw DeviceKeyStore.DeviceKeyException(
                        ErrorCodes.DEVICE_KEY_INVALID,
                        "keyId is required and is issued by the service"
                    )

            // Each of the three options defaults to true when absent, so an empty map asks for a
            // hardware-preferred key that may fall back to OS protection and requires user
            // authentication.
            val preferHardware =
                if (options.hasKey("preferHardware")) options.getBoolean("preferHardware") else true
            val allowOsProtectedFallback =
                if (options.hasKey("allowOsProtectedFallback")) {
                    options.getBoolean("allowOsProtectedFallback")
                } else {
                    true
                }
            val requireUserAuthentication =
                if (options.hasKey("requireUserAuthentication")) {
                    options.getBoolean("requireUserAuthentication")
                } else {
                    true
                }

            // The check runs before generation, so no key is created when the device cannot show
            // the prompt that signing will need. It is skipped entirely when
            // requireUserAuthentication is false.
            if (requireUserAuthentication && !canAuthenticate()) {
                promise.reject(
                    ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                    "this device has no usable biometric or device credential"
                )
                return
            }

            val created =
                DeviceKeyStore.generate(
                    keyId,
                    preferHardware,
                    allowOsProtectedFallback,
                    requireUserAuthentication
                )

            val result = Arguments.createMap()
            result.putString("keyId", created.keyId)
            // The algorithm is written as a constant here and is not read from the generated key.
            result.putString("algorithm", "ES256")
            val jwk = Arguments.createMap()
            // Every JWK member is copied as a string, so the JavaScript side receives a flat
            // string-to-string object.
            created.publicKeyJwk.forEach { (member, value) -> jwk.putString(member, value) }
            result.putMap("publicKeyJwk", jwk)
            result.putString("protectionLevel", created.protectionLevel)
            result.putBoolean("userAuthenticationRequired", created.userAuthenticationRequired)
            result.putBoolean("attestationAvailable", created.attestationAvailable)
            promise.resolve(result)
        } catch (error: DeviceKeyStore.DeviceKeyException) {
            promise.reject(error.code, error.message, error)
        } catch (error: Exception) {
            // Any other exception is reported as DEVICE_OS_PROTECTION_UNAVAILABLE, with the
            // underlying message appended.
            promise.reject(
                ErrorCodes.DEVICE_OS_PROTECTION_UNAVAILABLE,
                "the platform key store could not generate a key: ${error.message}",
                error
            )
        }
    }

    /**
     * Prompts the user, then signs the binding payload with the device key and
     * resolves with the JWS.
     */
    @ReactMethod
    fun signBindingPayload(keyId: String, payload: String, jwsType: String, promise: Promise) {
        // Copy comes from string resources, with English fallbacks. allowDeviceCredential is
        // always true here, so the binding prompt never shows a negative button.
        val prompt =
            PromptStrings(
                title = string(R.string.deviceauth_binding_title, "Register this device"),
                subtitle = null,
                description =
                    string(
                        R.string.deviceauth_binding_description,
                        "Confirm that you want to register this device for approvals."
                    ),
                cancelLabel = string(R.string.deviceauth_cancel, "Cancel"),
                allowDeviceCredential = true
            )
        signWithAuthentication(keyId, payload, jwsType, prompt, promise)
    }

    /**
     * Prompts the user with the copy supplied in `prompt`, falling back to
     * default copy where a value is missing, then signs the approval payload.
     */
    @ReactMethod
    fun signVerificationPayload(
        keyId: String,
        payload: String,
        jwsType: String,
        prompt: ReadableMap,
        promise: Promise
    ) {
        // stringOr falls back only when getString yields null. A missing description therefore
        // becomes an empty string, and a missing subtitle stays null and is simply not set on the
        // prompt.
        val strings =
            PromptStrings(
                title = prompt.stringOr(
                    "title",
                    string(R.string.deviceauth_approve_title, "Approve request")
                ),
                subtitle = prompt.getString("subtitle"),
                description = prompt.stringOr("description", ""),
                cancelLabel = prompt.stringOr(
                    "cancelLabel",
                    string(R.string.deviceauth_cancel, "Cancel")
                ),
                allowDeviceCredential =
                    if (prompt.hasKey("allowDeviceCredential")) {
                        prompt.getBoolean("allowDeviceCredential")
                    } else {
                        true
                    }
            )
        signWithAuthentication(keyId, payload, jwsType, strings, promise)
    }

    /**
     * Drives the system biometric/device-credential prompt with the Signature in
     * the CryptoObject, then produces the JWS.
     */
    private fun signWithAuthentication(
        keyId: String,
        payload: String,
        jwsType: String,
        prompt: PromptStrings,
        promise: Promise
    ) {
        // BiometricPrompt needs a FragmentActivity, so an activity of any other type is treated
        // the same as having no activity.
        val activity = reactContext.currentActivity as? FragmentActivity
        if (activity == null) {
            promise.reject(
                ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                "no foreground activity is available to show the authentication prompt"
            )
            return
        }

        // An unusable key (for example one invalidated by biometric
        // re-enrollment) is reported before any prompt is shown.
        val signature =
            try {
                DeviceKeyStore.initSignature(keyId)
            } catch (error: DeviceKeyStore.DeviceKeyException) {
                promise.reject(error.code, error.message, error)
                return
            } catch (error: Exception) {
                promise.reject(
                    ErrorCodes.DEVICE_KEY_INVALID,
                    "the key could not be prepared for signing: ${error.message}",
                    error
                )
                return
            }

        // The main executor means the callbacks below run on the main thread.
        val executor = ContextCompat.getMainExecutor(reactContext)
        // With device credential allowed, the prompt accepts strong biometrics or the screen lock;
        // otherwise it accepts strong biometrics only.
        val allowed = if (prompt.allowDeviceCredential) AUTHENTICATORS else BIOMETRIC_ONLY

        // The prompt is built and started on the UI thread because bridge methods are not invoked
        // on it.
        activity.runOnUiThread {
            val callback =
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult
                    ) {
                        // Signing uses the signature returned through the result's CryptoObject. A
                        // null there rejects instead of signing.
                        val authenticated = result.cryptoObject?.signature
                        if (authenticated == null) {
                            promise.reject(
                                ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                                "the platform did not return an unlocked signature object"
                            )
                            return
                        }
                        try {
                            // The payload string is handed to JwsBuilder unchanged, along with the
                            // key id and type.
                            val compactJws =
                                JwsBuilder.sign(
                                    signature = authenticated,
                                    keyId = keyId,
                                    type = jwsType,
                                    payloadBase64Url = payload
                                )
                            promise.resolve(compactJws)
                        } catch (error: Exception) {
                            promise.reject(
                                ErrorCodes.DEVICE_KEY_INVALID,
                                "the signature could not be produced: ${error.message}",
                                error
                            )
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // Only the three cancellation codes map to USER_AUTHENTICATION_CANCELLED.
                        // Every other error, lockout included, shares
                        // USER_AUTHENTICATION_UNAVAILABLE and differs only in its message.
                        when (errorCode) {
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                                promise.reject(
                                    ErrorCodes.USER_AUTHENTICATION_CANCELLED,
                                    "the user dismissed the authentication prompt"
                                )
                            BiometricPrompt.ERROR_NO_BIOMETRICS,
                            BiometricPrompt.ERROR_HW_NOT_PRESENT,
                            BiometricPrompt.ERROR_HW_UNAVAILABLE,
                            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ->
                                promise.reject(
                                    ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                                    "no usable authentication method: $errString"
                                )
                            BiometricPrompt.ERROR_LOCKOUT,
                            BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                                promise.reject(
                                    ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                                    "biometric authentication is locked out on this device"
                                )
                            else ->
                                promise.reject(
                                    ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                                    "authentication failed: $errString"
                                )
                        }
                    }

                    override fun onAuthenticationFailed() {
                        // A non-matching attempt; the prompt stays open.
                    }
                }

            val promptInfo =
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(prompt.title)
                    .setDescription(prompt.description)
                    .apply {
                        prompt.subtitle?.let { setSubtitle(it) }
                        setAllowedAuthenticators(allowed)
                        // androidx BiometricPrompt requires negative button text when
                        // DEVICE_CREDENTIAL is not allowed and rejects it when it is, so the label
                        // is set only in the biometric-only case.
                        if (!prompt.allowDeviceCredential) {
                            setNegativeButtonText(prompt.cancelLabel)
                        }
                    }
                    .build()

            // If constructing or starting the prompt throws, the promise is rejected, since no
            // callback would otherwise settle it.
            try {
                BiometricPrompt(activity, executor, callback)
                    .authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
            } catch (error: Exception) {
                promise.reject(
                    ErrorCodes.USER_AUTHENTICATION_UNAVAILABLE,
                    "the authentication prompt could not be shown: ${error.message}",
                    error
                )
            }
        }
    }

    @ReactMethod
    fun getDeviceKeyStatus(keyId: String, promise: Promise) {
        // The result always carries keyId, exists and invalidated. The protection fields are added
        // only for an existing key.
        try {
            val exists = DeviceKeyStore.exists(keyId)
            // Invalidation is detected by trying to initialise a signature. Only a
            // DEVICE_KEY_INVALIDATED code reports true; other DeviceKeyException codes report
            // false, and any other exception escapes to the outer catch. A missing key skips the
            // attempt and reports false.
            val invalidated =
                if (exists) {
                    try {
                        DeviceKeyStore.initSignature(keyId)
                        false
                    } catch (error: DeviceKeyStore.DeviceKeyException) {
                        error.code == ErrorCodes.DEVICE_KEY_INVALIDATED
                    }
                } else {
                    false
                }

            val result = Arguments.createMap()
            result.putString("keyId", keyId)
            result.putBoolean("exists", exists)
            result.putBoolean("invalidated", invalidated)
            if (exists) {
                // Level and basis come from a single classifyWithBasis call, so the two fields
                // describe the same classification.
                val classification = DeviceKeyStore.classifyWithBasis(keyId)
                result.putString("protectionLevel", classification.level)
                result.putString("protectionBasis", classification.basis)
                result.putBoolean(
                    "userAuthenticationRequired",
                    DeviceKeyStore.isUserAuthenticationRequired(keyId)
                )
            }
            promise.resolve(result)
        } catch (error: Exception) {
            // Every failure here, whatever its cause, is reported as DEVICE_KEY_NOT_FOUND.
            promise.reject(ErrorCodes.DEVICE_KEY_NOT_FOUND, error.message, error)
        }
    }

    @ReactMethod
    fun deleteDeviceKey(keyId: String, promise: Promise) {
        try {
            // A successful delete resolves with null, and any exception is reported as
            // DEVICE_KEY_NOT_FOUND.
            DeviceKeyStore.delete(keyId)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject(ErrorCodes.DEVICE_KEY_NOT_FOUND, error.message, error)
        }
    }

    @ReactMethod
    fun getAttestation(keyId: String, promise: Promise) {
        try {
            // A null chain and a thrown exception both resolve null, so JavaScript cannot tell "no
            // attestation" apart from "attestation failed".
            val evidence = DeviceKeyStore.attestationChain(keyId)
            if (evidence == null) {
                promise.resolve(null)
                return
            }
            val result = Arguments.createMap()
            // The format label is a constant naming the evidence kind; the evidence itself is
            // whatever string DeviceKeyStore returns.
            result.putString("format", "ANDROID_KEY_ATTESTATION")
            result.putString("evidence", evidence)
            promise.resolve(result)
        } catch (error: Exception) {
            promise.resolve(null)
        }
    }

    /**
     * This check uses the combined authenticator set, so a device with only a screen lock passes
     * it even though a biometric-only signing prompt would still need strong biometrics.
     */
    private fun canAuthenticate(): Boolean {
        val manager = BiometricManager.from(reactContext)
        return manager.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * If the resource lookup throws, for example for a missing id, the hard-coded fallback text is
     * returned instead.
     */
    private fun string(resId: Int, fallback: String): String {
        return try {
            reactContext.getString(resId)
        } catch (error: Exception) {
            fallback
        }
    }

    /** User-facing copy for the authentication prompt. */
    private data class PromptStrings(
        val title: String,
        val subtitle: String?,
        val description: String,
        val cancelLabel: String,
        val allowDeviceCredential: Boolean
    )

    /**
     * Only a null value triggers the fallback; an empty string is kept as it is.
     */
    private fun ReadableMap.stringOr(name: String, fallback: String): String =
        getString(name) ?: fallback

    companion object {
        const val NAME = "DeviceAuthModule"

        /**
         * BIOMETRIC_ONLY is used when a caller disallows the device credential. AUTHENTICATORS is
         * the default for prompts and for the capability check at key generation.
         */
        private const val BIOMETRIC_ONLY = BiometricManager.Authenticators.BIOMETRIC_STRONG
        private const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
