package com.elrenor.mobileid

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app and replays the calls of the file that -Dcalls names, one a line, printing
 * each settled promise. The test command does not run it; README.md says how to.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAuthExample {
    @Test
    fun replay() {
        val caller = JsCaller()
        File(System.getProperty("calls")).forEachLine { line ->
            caller.run(line)
            caller.results.forEach(::println)
            caller.results.clear()
        }
    }
}
