/*
 * Decides whether a delivery payload belongs to a service type the driver has switched on. First
 * it classifies the payload as a package or non-package request from many optional fields. Then it
 * reads the matching on/off flag from SharedPreferences. Every flag defaults to false when it is
 * missing.
 */
package com.calraro.deliveryboy

import android.content.SharedPreferences

object DriverServiceAvailability {
    private const val PACKAGE_ACTIVE_KEY = "flutter.is_package_driver_active"
    private const val FOOD_ACTIVE_KEY = "flutter.is_food_driver_active"
    private const val OVERALL_ACTIVE_KEY = "flutter.is_driver_active"

    /**
     * Package payloads read only the package flag. Other payloads use the food flag if it is
     * stored and fall back to the overall flag otherwise.
     */
    fun isServiceActive(data: Map<*, *>, preferences: SharedPreferences): Boolean {
        return if (isPackagePayload(data)) {
            preferences.getBoolean(PACKAGE_ACTIVE_KEY, false)
        } else {
            // contains() separates "food flag never written" from "food flag stored as false", so
            // a stored false is not overridden by the overall flag.
            if (preferences.contains(FOOD_ACTIVE_KEY)) {
                preferences.getBoolean(FOOD_ACTIVE_KEY, false)
            } else {
                preferences.getBoolean(OVERALL_ACTIVE_KEY, false)
            }
        }
    }

    fun isPackagePayload(data: Map<*, *>): Boolean {
        val typeCandidates = listOf(
            data["type"],
            data["order_type"],
            data["delivery_type"],
            data["request_type"],
            data["service_type"],
        )

        // Type values are trimmed, lowercased and have hyphens replaced, so " Package-Delivery "
        // becomes "package_delivery" and matches.
        return typeCandidates
            .map { normalizeType(it?.toString()) }
            .any {
                it == "package" ||
                    it == "package_delivery" ||
                    it == "package_delivery_request" ||
                    it == "parcel_delivery" ||
                    it == "parcel_delivery_request"
            } ||
            isTruthy(data["is_package_delivery"]) ||
            isTruthy(data["is_package"]) ||
            hasPositiveInt(data["package_delivery_request_id"]) ||
            hasPositiveInt(data["package_request_id"]) ||
            hasText(data["package_name"]) ||
            hasText(data["package_description"]) ||
            hasText(data["package_size"])
    }

    private fun normalizeType(type: String?): String {
        return type?.trim()?.lowercase()?.replace("-", "_") ?: ""
    }

    private fun isTruthy(raw: Any?): Boolean {
        val value = raw?.toString()?.trim()?.lowercase()
        // A Boolean true matches directly. Otherwise "TRUE", " yes" or the number 1 (as "1")
        // count, while "on" or 2 do not.
        return raw == true || value == "true" || value == "1" || value == "yes"
    }

    private fun hasPositiveInt(raw: Any?): Boolean {
        // "12" gives true. "0", "-3", "abc", "1.5" and null all give false, because toLongOrNull
        // rejects non-integers and the fallback is 0.
        return (raw?.toString()?.trim()?.toLongOrNull() ?: 0L) > 0L
    }

    private fun hasText(raw: Any?): Boolean {
        val value = raw?.toString()?.trim()?.lowercase()
        // The literal text "null" in any case counts as empty, so "NULL" gives false.
        return !value.isNullOrEmpty() && value != "null"
    }
}
