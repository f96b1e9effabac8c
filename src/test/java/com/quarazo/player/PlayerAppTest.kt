/*
 * Checks that building the application installs CrashWatchdog as the default uncaught-exception
 * handler and wires its dependencies: the API client uses the configured base URL, and device info
 * reports a model, an Android version string and a positive screen width.
 */
package com.quarazo.player

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerAppTest {
    @Test
    fun onCreateBuildsTheDependencyGraphFromTheManifest() {
        val app = RuntimeEnvironment.getApplication() as PlayerApp
        val deps = app.deps
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is com.quarazo.player.crash.CrashWatchdog)
        assertEquals(BuildConfig.API_BASE_URL, deps.api.baseUrl)
        assertTrue(deps.deviceInfo.model!!.isNotBlank())
        assertTrue(deps.deviceInfo.osVersion!!.startsWith("Android"))
        assertTrue(deps.deviceInfo.screenWidthPx!! > 0)
    }
}
