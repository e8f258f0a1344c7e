/*
 * Holds the strings placed in DeviceKeyException.code; each value equals its constant's name, so
 * callers may compare against either.
 */
package com.brireno.rn

/**
 * Error codes carried by [DeviceKeyStore.DeviceKeyException] and related failures.
 */
internal object ErrorCodes {
    const val DEVICE_OS_PROTECTION_UNAVAILABLE = "DEVICE_OS_PROTECTION_UNAVAILABLE"
    const val DEVICE_HARDWARE_UNAVAILABLE = "DEVICE_HARDWARE_UNAVAILABLE"
    const val DEVICE_KEY_NOT_FOUND = "DEVICE_KEY_NOT_FOUND"
    const val DEVICE_KEY_INVALIDATED = "DEVICE_KEY_INVALIDATED"
    const val DEVICE_KEY_INVALID = "DEVICE_KEY_INVALID"
    const val USER_AUTHENTICATION_CANCELLED = "USER_AUTHENTICATION_CANCELLED"
    const val USER_AUTHENTICATION_UNAVAILABLE = "USER_AUTHENTICATION_UNAVAILABLE"
}
