/*
 * Checks PastOrdersActivity's list of saved orders. Orders are written with OrderHelper.saveOrder
 * and then back-dated by rewriting their "updatedAt" in the "past_orders" JSON in the AppSettings
 * preferences; the activity is then built and the RecyclerView rows are read after a forced
 * layout. The tests cover newest-first ordering, the Orders and Bookings filters, the date-picker
 * filter and its clear button, View All, and the buttons that start MainActivity and
 * SettingsActivity.
 */
package com.example.helloworldapp

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PastOrdersActivityTest {

    /** Saves the orders through OrderHelper, then dates them (saveOrder stamps the current second). */
    private fun saveOrders(vararg orders: Triple<String, String, String>) {
        val context = RuntimeEnvironment.getApplication()
        orders.forEach { OrderHelper.saveOrder(context, it.first, it.second, "accepted") }
        // Every call also saves the cancelled booking 103. Its timestamp is never rewritten, so it
        // keeps the current second and comes first in the list.
        OrderHelper.saveOrder(context, "103", "booking", "cancelled")
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString("past_orders", "[]"))
        for (i in 0 until array.length()) {
            val order = array.getJSONObject(i)
            // Only orders named in the arguments get their "updatedAt" replaced; 103 is left as
            // saved.
            orders.firstOrNull { it.first == order.getString("orderId") }?.let { order.put("updatedAt", it.third) }
        }
        // commit() writes synchronously, so the activity built next reads the rewritten dates.
        prefs.edit().putString("past_orders", array.toString()).commit()
    }

    private fun rows(activity: PastOrdersActivity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewPastOrders)
        // A 4000 px tall layout lets the RecyclerView bind a child for every row, because only
        // laid-out children are counted below.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // Columns per row are taken in this order: sequence number, order id, type, status and
            // date.
            listOf(R.id.tvSequenceNo, R.id.tvOrderId, R.id.tvOrderType, R.id.tvStatus, R.id.tvDate)
                .map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun listsNewestFirstAndFiltersByTypeAndDate() {
        // Builds a "yyyy-MM-dd HH:mm:ss" stamp. For example, day(8, "18:40:00") is the date 8 ×
        // 86,400,000 ms before now with the time 18:40:00.
        val day = { daysAgo: Int, time: String ->
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L)) + " " + time
        }
        saveOrders(Triple("101", "order", day(10, "10:15:00")), Triple("102", "order", day(8, "18:40:00")))
        val activity = Robolectric.buildActivity(PastOrdersActivity::class.java).setup().get()

        val all = rows(activity)
        assertEquals(listOf("103", "102", "101"), all.map { it[1] })
        // The stored stamp is expected back as "dd/MM/yyyy HH:mm", so 18:40:00 shows as 18:40 and
        // the seconds are dropped.
        val shown = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            .format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(day(8, "18:40:00"))!!)
        // The list shows "order" and "accepted" as "Orders" and "Accepted". The second row is
        // numbered "2".
        assertEquals(listOf("2", "102", "Orders", "Accepted", shown), all[1])
        assertEquals(listOf("Bookings", "Cancelled"), all[0].subList(2, 4))

        activity.findViewById<Button>(R.id.btnBookings).performClick()
        assertEquals(listOf("103"), rows(activity).map { it[1] })
        activity.findViewById<Button>(R.id.btnOrders).performClick()
        assertEquals(listOf("102", "101"), rows(activity).map { it[1] })

        // The Orders filter stays on, so the date filter narrows 102 and 101 to the one saved ten
        // days ago.
        activity.findViewById<Button>(R.id.btnSelectDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val tenDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -10) }
        picker.updateDate(tenDaysAgo.get(Calendar.YEAR), tenDaysAgo.get(Calendar.MONTH), tenDaysAgo.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posts, so the button text and the list are updated
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(tenDaysAgo.time),
            activity.findViewById<Button>(R.id.btnSelectDate).text.toString())
        assertEquals(listOf("101"), rows(activity).map { it[1] })

        // Clearing the date keeps the Orders filter. View All then removes it, bringing back all
        // three rows.
        activity.findViewById<Button>(R.id.btnClearDate).performClick()
        assertEquals(listOf("102", "101"), rows(activity).map { it[1] })
        activity.findViewById<Button>(R.id.btnViewAll).performClick()
        assertEquals(3, rows(activity).size)
    }

    @Test
    fun tabsOpenNewOrderAndSettings() {
        val activity = Robolectric.buildActivity(PastOrdersActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnNewOrder).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<ImageButton>(R.id.btnMenu).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
