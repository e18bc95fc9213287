/*
 * Answers Flutter method-channel calls about battery optimisation and the draw-over-apps
 * permission, and opens the matching system settings screens. registerWith is the only place that
 * sets the context, the activity and the channel, so it must run before any call arrives. Each
 * branch queries PowerManager or Settings through the stored context. It opens settings screens
 * through the stored activity and replies with a single boolean.
 */
package com.calraro.deliveryboy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.JvmStatic

class BatteryOptimizationPlugin() : MethodChannel.MethodCallHandler {
    /**
     * The lateinit channel is assigned only in registerWith; using the plugin before that throws.
     */
    private lateinit var channel: MethodChannel
    private var context: Context? = null
    private var activity: Activity? = null

    companion object {
        @JvmStatic
        fun registerWith(context: Context, messenger: BinaryMessenger, activity: Activity) {
            val plugin = BatteryOptimizationPlugin()
            plugin.context = context
            plugin.activity = activity
            plugin.channel = MethodChannel(messenger, "battery_optimization_channel")
            plugin.channel.setMethodCallHandler(plugin)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isBatteryOptimized" -> {
                // If the context is null, the PowerManager is null and isIgnoring stays false, so
                // the call reports true (optimised).
                val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                val packageName = context?.packageName
                val isIgnoring = powerManager?.isIgnoringBatteryOptimizations(packageName) == true
                // The reply is inverted, so true means the app is still subject to battery
                // optimisation.
                result.success(!isIgnoring)
            }

            "checkAndPromptBatteryOpt" -> {
                // Becomes true if either the battery screen or the overlay screen is requested, so
                // the caller learns whether it sent the user to settings.
                var promptedAny = false
                val powerManager =
                    context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                val packageName = context?.packageName

                val isAlreadyIgnoring = powerManager?.isIgnoringBatteryOptimizations(packageName) == true

                // The battery prompt is shown only when the app is not already exempt and an
                // activity is available to launch it from.
                if (!isAlreadyIgnoring && activity != null) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity?.startActivity(intent)
                    Log.d("BatteryPlugin", "🔋 Prompted for battery optimization.")
                    promptedAny = true
                }


                // The overlay check runs whether or not the battery prompt was shown, so both
                // settings screens can be opened in one call.
                if (!Settings.canDrawOverlays(context)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                        data = Uri.parse("package:$packageName")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity?.startActivity(intent)
                    promptedAny = true
                    Log.d("BatteryPlugin", "📲 Prompted for overlay permission.")
                }

                result.success(promptedAny)
            }

            "checkAndPromptOverlayPermission" -> {
                // Replies true when the overlay settings screen was requested, and false when the
                // permission is already granted.
                if (!Settings.canDrawOverlays(context)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                        data = Uri.parse("package:${context?.packageName}")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity?.startActivity(intent)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            else -> result.notImplemented()
        }
    }
}
