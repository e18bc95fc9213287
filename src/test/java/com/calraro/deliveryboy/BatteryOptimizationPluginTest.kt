/*
 * Calls battery_optimization_channel the way Dart would, through the test messenger of a launched
 * MainActivity. It checks which settings screens each method opens, first before the app is exempt
 * from battery optimization and allowed to draw overlays, then after both are granted.
 */
package com.calraro.deliveryboy

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BatteryOptimizationPluginTest {
    @After
    fun tearDown() = stopLaunched()

    @Test
    fun promptsOpenOnlyWhatIsNotGranted() {
        val activity = launch(Intent(app, MainActivity::class.java)).get()
        fun call(method: String) = activity.messenger.invokeFromDart("battery_optimization_channel", method)
        // Drains every activity start recorded since the last drain as (action, data) pairs. The
        // result is a set, so the order of the starts doesn't matter.
        fun opened() = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action to it.dataString }.toSet()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        val own = "package:${app.packageName}"

        ShadowSettings.setCanDrawOverlays(false)
        // Before the exemption is set, the app counts as optimized. checkAndPromptBatteryOpt then
        // opens both the battery screen and the overlay screen for the app's own package.
        assertEquals(Reply(true), call("isBatteryOptimized"))
        assertEquals(Reply(true), call("checkAndPromptBatteryOpt"))
        assertEquals(
            setOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to own, Settings.ACTION_MANAGE_OVERLAY_PERMISSION to own),
            opened()
        )
        assertEquals(Reply(true), call("checkAndPromptOverlayPermission"))
        // The overlay method on its own opens only the overlay screen.
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to own), opened())

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(Reply(false), call("isBatteryOptimized"))
        assertEquals(Reply(false), call("checkAndPromptBatteryOpt"))
        assertEquals(Reply(false), call("checkAndPromptOverlayPermission"))
        // With both the exemption and the overlay permission granted, none of the three methods
        // opens a screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(Reply(notImplemented = true), call("unknown"))
    }
}
