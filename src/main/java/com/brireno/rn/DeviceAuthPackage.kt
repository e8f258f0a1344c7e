/*
 * Registers a single native module, a DeviceAuthModule built on the given React context, for React
 * Native.
 */
package com.brireno.rn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Hands [DeviceAuthModule] to React Native. */
class DeviceAuthPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DeviceAuthModule(reactContext))
}
