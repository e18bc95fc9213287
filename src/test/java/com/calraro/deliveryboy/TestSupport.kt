package com.calraro.deliveryboy

import android.app.Application
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/** The pending order that the app saved for Dart, as a map. */
fun pendingOrder(): Map<String, Any>? =
    prefs().getString("flutter.pending_incoming_order_payload", null)?.let { JSONObject(it).toMap() }

private fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }

fun payloadIntent(target: Class<*>, vararg entries: Pair<String, Any?>): Intent =
    Intent(app, target).putExtra("payload", hashMapOf(*entries))

private val launched = ArrayList<ActivityController<MainActivity>>()

/** Launches MainActivity; stopLaunched() stops it again, so LifecycleDetector sees no leftovers. */
fun launch(intent: Intent): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched.add(it) }

fun stopLaunched() {
    launched.forEach { it.stop() }
    launched.clear()
}

val MainActivity.messenger: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

/** The calls the app made to Dart on [channel]. */
fun BinaryMessenger.callsOn(channel: String): List<MethodCall> =
    sentToDart.filter { it.first == channel }.map { it.second as MethodCall }
