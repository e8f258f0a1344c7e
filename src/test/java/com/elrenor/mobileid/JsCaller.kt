package com.elrenor.mobileid

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.security.keystore.KeyProperties
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import device.AndroidKeyStoreProvider
import device.ShadowBiometricPrompt
import java.security.Security
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The host's part where no JS engine runs: installs the device's keystore stand-in, gives the
 * device a lock screen, starts MainActivity as Android does and plays the JS caller against the
 * module that the host registered as "DeviceAuthModule". Each settled promise adds a line to
 * [results]: `resolve <value as JSON>` or `reject <code> <message>`.
 */
class JsCaller {
    val keyStore = AndroidKeyStoreProvider()
    val results = mutableListOf<String>()

    init {
        Security.removeProvider(keyStore.name)
        Security.addProvider(keyStore)
        ShadowBiometricPrompt.reset()
        lockScreen(true)
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (activity.get().application as ReactApplication).reactNativeHost
    val module = host.getNativeModule("DeviceAuthModule")

    private val promise =
        object : Promise {
            override fun resolve(value: Any?) {
                results += "resolve " + when (value) {
                    null -> "null"
                    is ReadableMap -> JSONObject(value.toHashMap()).toString()
                    else -> JSONObject.quote(value.toString())
                }
            }

            override fun reject(code: String, message: String?) {
                results += "reject $code $message"
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) =
                reject(code, message)
        }

    /**
     * One line of a calls file: `methodName [json, args]`, a device line (`device tee`,
     * `device strongbox`, `device attesting`, `device no-lock-screen`, `enrol`) or the user's
     * answer to the open prompt (`approve`, `cancel`, `error <code>`). Lines starting with # are
     * skipped.
     */
    fun run(line: String) {
        val words = line.trim().split(" ", limit = 2)
        when {
            line.isBlank() || line.startsWith("#") -> return
            line == "device tee" -> keyStore.securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            line == "device strongbox" -> {
                keyStore.securityLevel = KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                keyStore.strongBox = true
            }
            line == "device attesting" -> keyStore.attesting = true
            line == "device no-lock-screen" -> lockScreen(false)
            line == "enrol" -> keyStore.enrol()
            line == "approve" -> ShadowBiometricPrompt.approve()
            line == "cancel" -> ShadowBiometricPrompt.cancel()
            words[0] == "error" -> ShadowBiometricPrompt.error(words[1].toInt())
            else -> call(words[0], JSONArray(words.getOrElse(1) { "[]" }))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Finds the method by name among the @ReactMethod methods, as the bridge does. */
    private fun call(name: String, args: JSONArray) {
        val method =
            module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val values = (0 until args.length()).map { i -> args.get(i).let { if (it is JSONObject) map(it) else it } }
        method.invoke(module, *values.toTypedArray(), promise)
    }

    private fun map(json: JSONObject) =
        Arguments.createMap().apply {
            json.keys().forEach { key ->
                val value = json.get(key)
                if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
            }
        }

    private fun lockScreen(present: Boolean) {
        val manager =
            Shadow.extract<ShadowBiometricManager>(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
            )
        manager.setCanAuthenticate(present)
        manager.setAuthenticatorType(
            if (present) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 0
        )
    }
}
