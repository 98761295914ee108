package com.example.helloworldapp

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared helper to resolve Order vs TableBooking from raw order JSON (server fields + tablebooking).
 */
object OrderTypeHelper {
    const val TYPE_ORDER = 0
    const val TYPE_BOOKING = 1
    const val TYPE_INVOICE = 2

    /**
     * Resolves order type from:
     * - `tablebooking`: JSONObject (or first element of a JSONArray) with meaningful booking fields
     * - booking flags, delivery type and booking date/time/table/guest fields
     * - type field aliases in JSON ("type", "ordertype", "order_type", ...)
     * Falls back to 0 (TYPE_ORDER).
     */
    fun resolveType(order: JSONObject?): Int {
        if (order == null) return TYPE_ORDER

        // Check tablebooking object – be strict about "meaningful" bookings.
        val tableBooking = extractTableBooking(order)
        // Any tablebooking entry with real guest data wins over flags and type fields, so a
        // payload whose type says "order" is still treated as a booking.
        if (tableBooking != null) {
            return TYPE_BOOKING
        }

        // Booking-by-delivery / flags style orders
        if (isTableBookingByDeliveryOrFlags(order)) {
            // Flags and booking fields are checked before the type aliases, so a truthy is_booking
            // overrides an explicit type of "invoice".
            return TYPE_BOOKING
        }

        // Extract type from various possible field names
        val raw = getPrimaryTypeRaw(order)

        // A type value that matches no known code yields null and falls through to TYPE_ORDER, so
        // unrecognised types are never dropped.
        val normalized = normalizeTypeCode(raw)
        if (normalized != null) return normalized

        return TYPE_ORDER
    }

    /**
     * Gets the tablebooking object if it exists and has meaningful booking data when the
     * value is an object. Placeholder `""` / `{}` or meaningless object alone does not count.
     */
    fun extractTableBooking(order: JSONObject?): JSONObject? {
        // Absent keys and JSON null are both treated as no booking.
        if (order == null || !order.has("tablebooking") || order.isNull("tablebooking")) return null
        val value = order.opt("tablebooking")
        val booking =
            when (value) {
                is JSONObject -> value
                is JSONArray -> if (value.length() > 0) value.optJSONObject(0) else null
                else -> null
            } ?: return null
        // A placeholder such as {} or an object with only blank fields returns null, so it cannot
        // force TYPE_BOOKING.
        return if (hasMeaningfulBookingFields(booking)) booking else null
    }

    /**
     * True only when this JSON object has at least one non-blank booking field
     * or a positive guest count.
     */
    private fun hasMeaningfulBookingFields(booking: JSONObject): Boolean {
        if (optText(booking, "guest_book_name").isNotBlank()) return true
        if (optText(booking, "guest_email_id").isNotBlank()) return true
        if (optText(booking, "guest_contact_no").isNotBlank()) return true
        if (optText(booking, "guest_booking_date").isNotBlank()) return true
        if (optText(booking, "guest_booking_time").isNotBlank()) return true
        // A guest count of zero or a non-numeric value does not count as booking data.
        if (booking.optInt("guest_count", 0) > 0) return true
        if (optText(booking, "comment").isNotBlank()) return true
        return false
    }

    /** First non-empty string among common API keys. */
    private fun getPrimaryTypeRaw(order: JSONObject): String {
        val typeKeys = arrayOf(
            "type",
            "ordertype",
            "order_type",
            "orderType",
            "order_kind",
            "ordercategory",
            "order_category",
            "category",
            "service_type",
            "servicetype",
            "order_mode",
            "ordermode"
        )
        for (key in typeKeys) {
            // optString turns numbers and booleans into text, so a numeric type such as 1 is read
            // as "1".
            val s = optText(order, key).trim()
            if (s.isNotEmpty()) return s
            // Reached when optString gives blank text for a present, non-null value, such as a
            // string of spaces; the raw value is trimmed and tried again.
            if (order.has(key) && !order.isNull(key)) {
                val v = order.opt(key)
                if (v != null) {
                    val str = v.toString().trim()
                    if (str.isNotEmpty()) return str
                }
            }
        }
        return ""
    }

    private fun normalizeTypeCode(raw: String): Int? {
        if (raw.isBlank()) return null
        val t = raw.trim().lowercase(Locale.ROOT)
        // Any integer other than 1 or 2 maps to TYPE_ORDER, so "5" and "-1" become orders rather
        // than null.
        t.toIntOrNull()?.let { n ->
            return when (n) {
                1 -> TYPE_BOOKING
                2 -> TYPE_INVOICE
                else -> TYPE_ORDER
            }
        }
        return when {
            t == "order" || t == "0" -> TYPE_ORDER
            t == "tablebooking" || t == "booking" || t == "table_booking" ||
                t == "table booking" || t == "reservation" || t == "1" -> TYPE_BOOKING
            t == "invoice" || t == "2" -> TYPE_INVOICE
            else -> when {
                // Free text such as "dine-in table booking" still maps to a booking when both
                // words appear.
                t.contains("table") && t.contains("book") -> TYPE_BOOKING
                else -> when (t) {
                    "booking", "reservation" -> TYPE_BOOKING
                    else -> null
                }
            }
        }
    }

    private fun isTruthyFlag(flag: String): Boolean {
        if (flag.isBlank()) return false
        return when (flag.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes", "on" -> true
            else -> false
        }
    }

    /**
     * Some payloads put table booking indicators on flags/fields rather than `tablebooking` object.
     * - Delivery type counts only with booking keywords (booking/reservation/table+book).
     * - Booking date/time counts when both are present, or when either comes with a table or guest count.
     * - Booking date together with a table also counts.
     */
    private fun isTableBookingByDeliveryOrFlags(order: JSONObject): Boolean {
        val flagKeys = arrayOf(
            "is_table_booking",
            "is_tablebooking",
            "table_booking",
            "isbooking",
            "is_booking",
            "booking_enabled",
            "is_reservation"
        )
        for (key in flagKeys) {
            // Booleans and numbers come back as "true" or "1" through optString, so JSON true and
            // 1 both count.
            val v = order.optString(key, "")
            if (isTruthyFlag(v)) return true
        }

        val delivery = order.optString("deliverytype", "").trim()
        if (delivery.isNotEmpty()) {
            if (delivery.equals("booking", ignoreCase = true) ||
                delivery.equals("tablebooking", ignoreCase = true) ||
                delivery.equals("table booking", ignoreCase = true) ||
                delivery.equals("reservation", ignoreCase = true)
            ) {
                return true
            }
            // Substring matching means any delivery type containing "booking" or "reservation"
            // qualifies, for example "pre-booking".
            if (delivery.contains("table", ignoreCase = true) && delivery.contains("book", ignoreCase = true)) return true
            if (delivery.contains("booking", ignoreCase = true) || delivery.contains("reservation", ignoreCase = true)) {
                return true
            }
        }

        val bookingDate = firstNonEmpty(order, "bookingdate", "booking_date", "reservation_date", "bookingDate")
        val bookingTime = firstNonEmpty(order, "bookingtime", "booking_time", "reservation_time", "bookingTime")
        val tableNo = firstNonEmpty(order, "table_no", "table_number", "tableno", "table", "tableid", "table_id")
        val guestCount = firstNonEmpty(order, "guest_count", "guest", "guests", "persons", "party_size", "number_of_persons")

        // Date and time together are enough on their own; either one alone also needs a table or a
        // guest count.
        if (bookingDate.isNotEmpty() && bookingTime.isNotEmpty()) return true
        val hasBookingDateTime = bookingDate.isNotEmpty() || bookingTime.isNotEmpty()
        val hasStrongTableOrGuests = tableNo.isNotEmpty() || guestCount.isNotEmpty()
        // A table number with no booking date or time returns false, so plain dine-in orders that
        // carry a table stay orders.
        return hasBookingDateTime && hasStrongTableOrGuests
    }

    private fun firstNonEmpty(order: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val s = optText(order, key).trim()
            if (s.isNotEmpty()) return s
        }
        return ""
    }

    /** optString, but JSON null gives "" rather than the text "null". */
    private fun optText(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key, "")

    /** Whether auto-accept flows should treat this row as a normal order or a table booking. */
    fun isAutoAcceptEligible(type: Int): Boolean = type == TYPE_ORDER || type == TYPE_BOOKING
}
