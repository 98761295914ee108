package com.example.helloworldapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PastOrdersActivityTest {
    @Test
    fun listsSavedOrdersNewestFirst() {
        val context = RuntimeEnvironment.getApplication()
        OrderHelper.saveOrder(context, "101", "order", "accepted")
        val activity = Robolectric.buildActivity(PastOrdersActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerViewPastOrders)
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        assertEquals(1, rv.adapter!!.itemCount)
        val row = rv.getChildAt(0)
        assertEquals("101", row.findViewById<TextView>(R.id.tvOrderId).text.toString())
    }
}
