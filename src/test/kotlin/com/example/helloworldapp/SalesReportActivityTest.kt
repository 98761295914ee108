/*
 * Exercises SalesReportActivity against a logged-in RestaurantStubServer. Dates are picked through
 * its DatePickerDialogs, and Generate Report sends the request. A result arrives as the
 * report_data extra of a started SalesReportViewActivity. The tests check the server's sums over
 * its seeded orders, printing that report, dates sent under a Persian default locale, and the
 * refusals for a reversed range or missing settings.
 */
package com.example.helloworldapp

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SalesReportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = TestServer.startLoggedIn(app)

    @After
    fun stop() = stub.stop()

    /** Picks the day [daysAgo] in the date picker the button [id] opens. */
    private fun pick(activity: SalesReportActivity, id: Int, daysAgo: Int) {
        activity.findViewById<View>(id).performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reportOverTheRangeShowsTheServerSumsAndPrints() {
        val activity = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        // Only the start date is moved, to two days ago; the end date keeps the activity's
        // default.
        pick(activity, R.id.btnStartDateSelect, 2)
        activity.findViewById<View>(R.id.btnGenerateReport).performClick()
        // peek does not consume the intent, so nextStartedActivity below still returns it.
        awaitTrue { shadowOf(activity).peekNextStartedActivity() != null }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SalesReportViewActivity::class.java.name, intent.component!!.className)
        // Seed: 4001 (delivery, COD, 22.50) and 4002 (takeaway, PayPal, 12.50) accepted, 4003 cancelled (9.90)
        val data = JSONObject(intent.getStringExtra("report_data")!!).getJSONObject("data")
        val summary = data.getJSONObject("summary")
        // The cancelled order is not counted; it appears only under cancelled_orders.
        assertEquals("2", summary.getString("total_orders"))
        // 22.50 + 12.50 = 35.00, the two accepted orders.
        assertEquals("35.00", summary.getString("grand_total"))
        assertEquals("22.50", data.getJSONObject("delivery_type").getJSONObject("delivery").getString("amount"))
        assertEquals("12.50", data.getJSONObject("payment_methods").getJSONObject("paypal").getString("amount"))
        assertEquals("9.90", data.getJSONObject("cancelled_orders").getString("amount"))

        // The printer is installed only now, after the report request.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("selected_printer_address", PrinterStandIn.install()).commit()
        val capture = PrinterStandIn.capture()
        // The view is built from the very intent the report screen started, so it prints the
        // report just fetched.
        val view = Robolectric.buildActivity(SalesReportViewActivity::class.java, intent).setup().get()
        view.findViewById<View>(R.id.btnPrint).performClick()
        assertEquals(1, capture.awaitReceipts().size)
        PrinterStandIn.awaitToast("Sales report printed successfully")
    }

    @Test
    fun reportDatesAreSentInLatinDigitsWhateverTheLocale() {
        // The default locale is saved and restored in finally, so a failed assert cannot leave
        // Persian as the default for later tests.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale("fa")) // Persian digits
        try {
            val activity = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.btnGenerateReport).performClick()
            awaitTrue { shadowOf(activity).peekNextStartedActivity() != null }
            // This test takes status 0 in the returned report as the sign that the dates it sent
            // were accepted.
            assertEquals(0, JSONObject(shadowOf(activity).nextStartedActivity.getStringExtra("report_data")!!).getInt("status"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun startAfterEndOrMissingSettingsAreRefused() {
        val activity = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        // An end date two days back with the default start is refused before any request.
        pick(activity, R.id.btnEndDateSelect, 2)
        activity.findViewById<View>(R.id.btnGenerateReport).performClick()
        assertEquals("Start date must be before end date", ShadowToast.getTextOfLatestToast())

        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().remove("restaurant_key").commit()
        // Setting the end date to today makes the range valid, so the missing restaurant_key is
        // the only reason for the second refusal.
        pick(activity, R.id.btnEndDateSelect, 0)
        activity.findViewById<View>(R.id.btnGenerateReport).performClick()
        assertEquals("Please configure settings first", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingOverlay).visibility) // nothing sent
    }
}
