/*
 * Holds an order's id, restaurant and numeric type, and picks a localized label from the type.
 */
package com.example.helloworldapp

import android.content.Context

data class Order(val orderid: String, val restaurant_id: Int, val type: Int) {
    fun getTypeText(context: Context): String {
        // Any type other than booking or invoice falls back to the generic "Orders" label.
        return when (type) {
            OrderTypeHelper.TYPE_BOOKING -> LanguageHelper.getString(context, "bookings", "Bookings")
            OrderTypeHelper.TYPE_INVOICE -> LanguageHelper.getString(context, "website_invoice", "Website Invoice")
            else -> LanguageHelper.getString(context, "orders", "Orders")
        }
    }
}
