/*
 * Builds SalesReportViewActivity from a report_data JSON string and TempDebugActivity from its
 * extras, then checks the text each shows. The report test flattens the container inside the
 * report card: a TextView gives its text, and a row of TextViews gives its cells joined with " |
 * ". Each expected string is therefore one rendered line.
 */
package com.example.helloworldapp

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportAndDebugScreensTest {

    @Test
    fun salesReportViewShowsRowsWithValues() {
        // The data includes entries that are absent from the expected lines: pickup with count 0,
        // and the zero total_tax_19, total_discount and total_extra_cost.
        val report = """{"status":0,"data":{"start_date":"2026-12-01","end_date":"2026-12-07",
            "delivery_type":{"delivery":{"count":2,"amount":"45.5"},"pickup":{"count":0,"amount":"0.00"}},
            "payment_methods":{"cod":{"count":2,"amount":"45.50"}},
            "summary":{"total_orders":"2","total_amount":"40.00","total_tax_7":"2.80","total_tax_19":"0",
              "total_delivery_charges":"3.00","total_discount":"0","total_extra_cost":"0","grand_total":"45.50"},
            "cancelled_orders":{"count":1,"amount":"9.90"}}}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), SalesReportViewActivity::class.java).putExtra("report_data", report)
        val activity = Robolectric.buildActivity(SalesReportViewActivity::class.java, intent).setup().get()
        val container = activity.findViewById<CardView>(R.id.cardReport).getChildAt(0) as LinearLayout
        // Views that are neither a TextView nor a LinearLayout are skipped.
        val lines = (0 until container.childCount).map { container.getChildAt(it) }.mapNotNull { view ->
            when (view) {
                is TextView -> view.text.toString()
                is LinearLayout -> (0 until view.childCount).joinToString(" | ") { (view.getChildAt(it) as TextView).text }
                else -> null
            }
        }
        // Dates come back as dd-MM-yyyy, "45.5" is shown as "45.50 €", and the "cod" key is shown
        // as "Cod".
        assertEquals(listOf("01-12-2026 to 07-12-2026", "Sales Report", "Order type", "DELIVERY 2x | 45.50 €",
            "Payment mode", "Cod 2x | 45.50 €", "Summary", "total order | 2x", "Total Amount | 40.00 €",
            "Cancel order 1x | 9.90 €", "Vat 7% | 2.80 €", "Delivery Charge | 3.00 €", "Grand Total | 45.50 €"), lines)
        assertEquals("Print", activity.findViewById<Button>(R.id.btnPrint).text)
    }

    @Test
    fun debugPageShowsItsExtrasAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TempDebugActivity::class.java)
            .putExtra("response_data", "<html>oops</html>").putExtra("response_code", 502).putExtra("api_url", "http://x/login")
        val activity = Robolectric.buildActivity(TempDebugActivity::class.java, intent).setup().get()
        // The expected text places the URL, the code and the body in sections separated by blank
        // lines, with a trailing newline.
        assertEquals("API URL:\nhttp://x/login\n\nResponse Code: 502\n\nResponse Data:\n<html>oops</html>\n",
            activity.findViewById<TextView>(R.id.tvResponse).text.toString())
        activity.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }
}
