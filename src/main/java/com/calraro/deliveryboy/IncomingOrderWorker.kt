/*
 * Turns the work request's input data into a string map and decides whether it is a "ring" that
 * needs the driver's attention, then starts IncomingOrderService with that map. Rings that are
 * stale, or whose delivery service is offline, end the work without starting anything. Rings start
 * the service in the foreground and other events start it normally. The companion helpers
 * normalize the type, classify the payload and read its timestamps.
 */
package com.calraro.deliveryboy

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class IncomingOrderWorker(
  private val context: Context,
  workerParams: WorkerParameters
) : Worker(context, workerParams) {

  override fun doWork(): Result {
    val rawData = inputData.keyValueMap
    Log.d(TAG, "🧠 Raw inputData received: $rawData")

    // An empty payload fails the work without starting the service.
    if (rawData.isEmpty()) {
      Log.w(TAG, "⚠️ No payload data found, skipping launch.")
      return Result.failure()
    }

    // Convert to a safe map<String, String>
    val data = HashMap<String, String>()
    // Every value is stored as its toString() form, so numbers and booleans become plain strings.
    for ((key, value) in rawData) {
      data[key] = value.toString()
    }
    Log.d(TAG, "📦 Parsed payload: $data")

    val incomingType = data["type"].orEmpty()
    // Cancelled offers never ring, whatever else the payload carries
    val isRing = normalizeType(incomingType) != "offer_cancelled" &&
      isRingPayload(incomingType, data)

    // Stale rings report success rather than failure, since a retry would never make them fresh.
    if (isRing && isStaleRingPayload(data)) {
      Log.d(
        TAG,
        "Skipping stale incoming order payload type=$incomingType order=${data["order_id"]}"
      )
      return Result.success()
    }

    val prefs = context.getSharedPreferences(
      "FlutterSharedPreferences",
      Context.MODE_PRIVATE
    )

    // Only rings are gated on service availability; non-ring events always go on to start the
    // service.
    if (isRing &&
      !DriverServiceAvailability.isServiceActive(data, prefs)
    ) {
      Log.d(TAG, "Skipping incoming order because its delivery service is offline")
      return Result.success()
    }

    return try {
      val intent = Intent(context, IncomingOrderService::class.java).apply {
        putExtra("payload", data)
      }

      if (isRing) {
        // If it's a ring, run as FOREGROUND SERVICE
        ContextCompat.startForegroundService(context, intent)
        Log.d(TAG, "🚀 Launched IncomingOrderService as FOREGROUND service")
      } else {
        // If background event → run as background service
        context.startService(intent)
        Log.d(TAG, "🚀 Launched IncomingOrderService as BACKGROUND service")
      }

      Result.success()
    } catch (e: Exception) {
      Log.e(TAG, "❌ Failed to start IncomingOrderService", e)
      Result.failure()
    }
  }

  companion object {
    private const val TAG = "IncomingOrderWorker"
    /**
     * A ring with no expiry time counts as stale 90 seconds after its send time.
     */
    private const val RING_MAX_AGE_MS = 90_000L

    private fun normalizeType(type: String?): String {
      // For example, " Order-Request " becomes "order_request".
      return type.orEmpty().trim().lowercase().replace("-", "_")
    }

    private fun isRingType(type: String?): Boolean {
      return normalizeType(type) in setOf(
        "order_request",
        "order_ring",
        "new_order",
        "package",
        "package_delivery",
        "package_delivery_request",
        "parcel_delivery",
        "parcel_delivery_request",
      )
    }

    private fun isRingPayload(type: String?, data: Map<String, String>): Boolean {
      return isRingType(type) || isAssignedOrderPayload(type, data) ||
        DriverServiceAvailability.isPackagePayload(data)
    }

    private fun isAssignedOrderPayload(type: String?, data: Map<String, String>): Boolean {
      return normalizeType(type) == "assign" && hasPositiveRequestId(data)
    }

    /**
     * A key counts only if it holds a whole number above zero; "0", "abc" or a missing key all
     * count as 0.
     */
    private fun hasPositiveRequestId(data: Map<String, String>): Boolean {
      return listOf(
        "order_id",
        "package_delivery_request_id",
        "package_request_id",
        "request_id",
        "id",
      ).any { key ->
        (data[key]?.trim()?.toLongOrNull() ?: 0L) > 0L
      }
    }

    // Values below 10^10 are taken as epoch seconds and scaled to milliseconds
    private fun parseEpochMillis(raw: String?): Long? {
      if (raw.isNullOrBlank()) return null
      val value = raw.trim().toLongOrNull() ?: return null
      // For example, 1700000000 becomes 1700000000000, while 0 and negative values are returned
      // unchanged.
      return if (value in 1 until 10_000_000_000L) value * 1000L else value
    }

    private fun isStaleRingPayload(data: Map<String, String>): Boolean {
      val now = System.currentTimeMillis()
      // The first expiry field that parses wins, and any expiry stops the send-time fields from
      // being read.
      val expiresAt = parseEpochMillis(data["ring_expires_at"])
        ?: parseEpochMillis(data["expires_at"])
        ?: parseEpochMillis(data["offer_expires_at"])
      if (expiresAt != null) return now > expiresAt

      val sentAt = parseEpochMillis(data["fcm_sent_at"])
        ?: parseEpochMillis(data["ring_sent_at"])
        ?: parseEpochMillis(data["sent_at"])

      // With no usable timestamp at all, the payload is never treated as stale.
      return sentAt != null && now - sentAt > RING_MAX_AGE_MS
    }
  }
}
