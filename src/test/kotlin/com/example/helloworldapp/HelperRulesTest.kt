/*
 * Calls helper objects directly against the application context and the "AppSettings" preferences,
 * without opening any screen. It covers OrderHelper's order claims, printed ids, past orders and
 * poll delay, and how OrderTypeHelper maps order JSON to a type. It also covers
 * ApiResponseHelper's unwrapping of order data, the saved line height, AppStateTracker's counter,
 * and LanguageHelper and ThemeHelper. Some of these objects keep state for the whole process, so
 * the tests read it first and check against it.
 */
package com.example.helloworldapp

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelperRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    @Test
    fun orderHelperClaimsPrintsAndSkipsDuplicates() {
        // Ids are trimmed, so " c1 " claims the same id that "c1" then fails to claim.
        assertTrue(OrderHelper.claimOrder(context, " c1 "))
        assertFalse(OrderHelper.claimOrder(context, "c1"))
        // A held claim counts as a duplicate until releaseClaim drops it.
        assertTrue(OrderHelper.shouldSkipDuplicateOrder(context, "c1"))
        OrderHelper.releaseClaim("c1")
        assertFalse(OrderHelper.shouldSkipDuplicateOrder(context, "c1"))
        // A blank id counts as a duplicate, and an empty id can never be claimed.
        assertTrue(OrderHelper.shouldSkipDuplicateOrder(context, "  "))
        assertFalse(OrderHelper.claimOrder(context, ""))

        // A printed id matches after trimming and cannot be claimed; the stored list is
        // comma-separated with the newest id last.
        OrderHelper.markOrderPrinted(context, "c2")
        assertTrue(OrderHelper.hasBeenPrinted(context, " c2"))
        assertFalse(OrderHelper.claimOrder(context, "c2"))
        assertEquals("c2", prefs.getString("printed_order_ids", "")!!.split(',').last())

        // Saving an order as cancelled also makes it a duplicate.
        OrderHelper.saveOrder(context, "c3", "order", "cancelled")
        assertTrue(OrderHelper.shouldSkipDuplicateOrder(context, "c3"))
    }

    @Test
    fun printedIdsKeepTheNewest400() {
        (0..400).forEach { OrderHelper.markOrderPrinted(context, "t$it") }
        // 0..400 marks 401 ids; only the last 400 are kept, so t0 is gone, t400 stays, and the
        // list has 400 entries.
        assertFalse(OrderHelper.hasBeenPrinted(context, "t0"))
        assertTrue(OrderHelper.hasBeenPrinted(context, "t400"))
        assertEquals(400, prefs.getString("printed_order_ids", "")!!.split(',').size)
        // Dropped from the printed set, it stays claimed and is not printed again
        assertFalse(OrderHelper.claimOrder(context, "t0"))
    }

    @Test
    fun pastOrdersUpdateInPlaceAndFilterByTypeAndStatus() {
        // Saving p1 a second time replaces its entry rather than adding one, which is why the
        // count is 2 and p1 is found under "cancelled".
        OrderHelper.saveOrder(context, "p1", "order", "accepted")
        OrderHelper.saveOrder(context, "p2", "booking", "accepted")
        OrderHelper.saveOrder(context, "p1", "order", "cancelled")
        assertEquals(2, OrderHelper.getAllPastOrders(context).size)
        assertEquals(listOf("p2"), OrderHelper.getOrdersByType(context, "booking").map { it.getString("orderId") })
        assertEquals(listOf("p1"), OrderHelper.getOrdersByStatus(context, "cancelled").map { it.getString("orderId") })
        assertTrue(OrderHelper.isOrderSaved(context, "p2"))
        // After clearAllOrders no saved order is found.
        OrderHelper.clearAllOrders(context)
        assertFalse(OrderHelper.isOrderSaved(context, "p2"))
    }

    @Test
    fun pollDelayWaitsWhilePrinting() {
        // While a print is in progress the reported wait is 5000 ms.
        OrderHelper.isProcessingPrint = true
        assertEquals(5000L, OrderHelper.millisUntilPendingPollAllowed())
        // Setting the next delay to 0 also clears isProcessingPrint, so polling is allowed at
        // once.
        OrderHelper.setNextPendingPollDelay(0L)
        assertFalse(OrderHelper.isProcessingPrint)
        assertEquals(0L, OrderHelper.millisUntilPendingPollAllowed())
    }

    @Test
    fun resolveTypeBranches() {
        // Parses the literal and resolves it; a null object falls back to an order.
        fun type(json: String) = OrderTypeHelper.resolveType(JSONObject(json))
        assertEquals(OrderTypeHelper.TYPE_ORDER, OrderTypeHelper.resolveType(null))
        // A tablebooking object with guests outweighs "type":"order", and a tablebooking array
        // with a comment also counts as a booking.
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"type":"order","tablebooking":{"guest_count":2}}"""))
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"tablebooking":[{"comment":"window"}]}"""))
        // Zero guests and a blank comment are not booking data, so the result stays order.
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"tablebooking":{"guest_count":0,"comment":" "}}"""))
        // is_booking true outweighs an invoice type, and a "Pre-Booking" delivery type gives a
        // booking.
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"type":"invoice","is_booking":true}"""))
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"deliverytype":"Pre-Booking"}"""))
        // A booking date with a time, or booking_date with guests, gives a booking; a table number
        // alone gives an order.
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"bookingdate":"2026-01-01","bookingtime":"19:00"}"""))
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"table_no":"4"}"""))
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"booking_date":"2026-01-01","guests":"3"}"""))
        // Invoice is found from order_type 2 and from a category that needs trimming and case
        // folding.
        assertEquals(OrderTypeHelper.TYPE_INVOICE, type("""{"order_type":2}"""))
        assertEquals(OrderTypeHelper.TYPE_INVOICE, type("""{"category":" Invoice "}"""))
        // An unmatched numeric type stays order, a service type mentioning table booking gives
        // booking, and "takeaway" gives order.
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"type":"5"}"""))
        assertEquals(OrderTypeHelper.TYPE_BOOKING, type("""{"service_type":"dine-in table booking"}"""))
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"type":"takeaway"}"""))
        // JSON null is no value: not booking data, and no type that hides a later alias
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"bookingdate":null,"bookingtime":null}"""))
        assertEquals(OrderTypeHelper.TYPE_ORDER, type("""{"tablebooking":{"guest_book_name":null,"guest_email_id":null}}"""))
        assertEquals(OrderTypeHelper.TYPE_INVOICE, type("""{"type":null,"order_type":"invoice"}"""))
        // Bookings may be auto-accepted; invoices may not.
        assertTrue(OrderTypeHelper.isAutoAcceptEligible(OrderTypeHelper.TYPE_BOOKING))
        assertFalse(OrderTypeHelper.isAutoAcceptEligible(OrderTypeHelper.TYPE_INVOICE))
    }

    @Test
    fun apiResponseExtraction() {
        // Null without data; an object is taken as is, an array gives its first element, an empty
        // array falls back to "order", and a string gives null.
        assertNull(ApiResponseHelper.extractOrderData(JSONObject("""{"status":0}""")))
        assertEquals("1", ApiResponseHelper.extractOrderData(JSONObject("""{"data":{"orderid":"1"}}"""))!!.getString("orderid"))
        assertEquals("2", ApiResponseHelper.extractOrderData(JSONObject("""{"data":[{"orderid":"2"}]}"""))!!.getString("orderid"))
        assertEquals("3", ApiResponseHelper.extractOrderData(JSONObject("""{"data":[],"order":{"orderid":"3"}}"""))!!.getString("orderid"))
        assertNull(ApiResponseHelper.extractOrderData(JSONObject("""{"data":"none"}""")))
        // Status 0 and 1 both count as success; 2 does not.
        assertTrue(ApiResponseHelper.isSuccessStatus(0) && ApiResponseHelper.isSuccessStatus(1))
        assertFalse(ApiResponseHelper.isSuccessStatus(2))
    }

    @Test
    fun savedLineHeightStaysInBounds() {
        // Stored value to expected result: 52 is kept, 35 and 61 lie outside 46..60 and give 49,
        // "47,5" reads with a decimal comma as 47.5, "x" gives 49, and Int 50 gives 50f.
        val cases = listOf(52f to 52f, 35f to 49f, 61f to 49f, "47,5" to 47.5f, "x" to 49f, 50 to 50f)
        for ((saved, expected) in cases) {
            prefs.edit().apply {
                // Each case is written with its own type under one key, so getSavedLineHeight has
                // to read Float, Int and String.
                when (saved) { is Float -> putFloat("line_height", saved); is Int -> putInt("line_height", saved); else -> putString("line_height", saved as String) }
            }.commit()
            assertEquals(expected, PrinterHelper.getSavedLineHeight(context))
        }
        // One option for each whole number from 46 to 60, 15 in all, so spinner index 9 is 55.
        assertEquals((46..60).map { it.toFloat() }, PrinterHelper.buildLineHeightOptions())
    }

    @Test
    fun appStateTrackerCountsStartedActivities() {
        // Activities of earlier tests may still count as started; extra stops clamp at zero
        while (AppStateTracker.isAppForeground()) AppStateTracker.onActivityStopped()
        // A stop at zero must not go negative: two starts then one stop leave one started
        // activity, and the last stop brings the count back to zero.
        AppStateTracker.onActivityStopped()
        AppStateTracker.onActivityStarted()
        AppStateTracker.onActivityStarted()
        AppStateTracker.onActivityStopped()
        assertTrue(AppStateTracker.isAppForeground())
        AppStateTracker.onActivityStopped()
        assertFalse(AppStateTracker.isAppForeground())
    }

    @Test
    fun languageAndThemeFollowSettings() {
        // With nothing changed yet, the English fallback text comes back.
        assertEquals("Orders", LanguageHelper.getString(context, "orders", "Orders"))
        val generation = LanguageHelper.changeGeneration
        // Setting German raises changeGeneration by one; setting German again leaves it as it is.
        LanguageHelper.setLanguage(context, LanguageHelper.GERMAN)
        assertEquals(generation + 1, LanguageHelper.changeGeneration)
        assertEquals("Bestellungen", LanguageHelper.getString(context, "orders", "Orders"))
        // An unknown key returns the fallback given.
        assertEquals("unknown", LanguageHelper.getString(context, "no_such_key", "unknown"))
        LanguageHelper.setLanguage(context, LanguageHelper.GERMAN)
        assertEquals(generation + 1, LanguageHelper.changeGeneration)

        // With no theme saved the night mode is MODE_NIGHT_YES; storing "light" under PREF_THEME
        // makes isDarkTheme false.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ThemeHelper.getSavedNightMode(context))
        prefs.edit().putString(ThemeHelper.PREF_THEME, "light").commit()
        assertFalse(ThemeHelper.isDarkTheme(context))
    }
}
