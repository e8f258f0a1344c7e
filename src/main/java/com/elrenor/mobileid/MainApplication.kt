/*
 * Serves as the app's Application and gives React Native one host, made with the application,
 * whose only package is DeviceAuthPackage.
 */
package com.elrenor.mobileid

import android.app.Application
import com.brireno.rn.DeviceAuthPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(DeviceAuthPackage())
    }

  /**
   * Returns that same host on every call.
   */
  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
