/*
 * Checks that starting MainActivity through JsCaller yields a MainApplication, registers a
 * DeviceAuthModule, and makes the resumed activity the React context's current activity.
 */
package com.elrenor.mobileid

import com.brireno.rn.DeviceAuthModule
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheDeviceAuthModuleRegistered() {
        val caller = JsCaller()
        assertTrue(caller.activity.get().application is MainApplication)
        assertTrue(caller.module is DeviceAuthModule)
        assertSame(caller.activity.get(), caller.host.reactContext.currentActivity)
    }
}
