package com.galvivo.example

import com.galvivo.standin.PlatformServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in servers on 127.0.0.1, then the example Activity under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test fun run() {
        val platform = PlatformServer().start()
        try {
            Robolectric.buildActivity(ExampleActivity::class.java).setup()
            repeat(300) { if (platform.analyticsLogs.isEmpty()) Thread.sleep(10) }
            println("analytics server received: ${platform.analyticsLogs}")
        } finally {
            platform.stop()
        }
    }
}
