/*
 * Reads the booking id and restaurant id from the starting intent, then waits for
 * OrderActions.loadOrder to hand back the order. Only inside that callback are the booking fields
 * drawn and the footer wired, so the header id is the only thing filled before the order arrives.
 * OrderTypeHelper takes the booking object out of the order, and the print action keeps both the
 * order and that booking.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** One table booking: guest and booking data; a new booking can be accepted or cancelled, a past one printed again. */
class TableBookingDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_table_booking_detail)
        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        // Missing extras give an empty id and restaurant 0, and both are passed on as they are.
        val bookingId = intent.getStringExtra("booking_id") ?: ""
        val restaurantId = intent.getIntExtra("restaurant_id", 0)
        findViewById<TextView>(R.id.tvOrderIdHeader).text = "${t("booking_id", "Booking ID")}: $bookingId"

        OrderActions.loadOrder(this, bookingId, restaurantId) { order ->
            val booking = OrderTypeHelper.extractTableBooking(order) ?: JSONObject()
            // When the order holds no booking, an empty JSONObject is shown, so every field below
            // gets the empty value optString returns for a missing key.
            showBooking(booking)
            OrderActions.showFooter(this, bookingId, restaurantId, "booking", R.id.footerLayoutNewBooking,
                R.id.footerLayoutPastBooking, R.id.btnPrintPastBooking) {
                // This is the footer's print action, and it is given the application context
                // rather than the activity.
                PrinterHelper.printTableBooking(applicationContext, order, booking)
            }
        }
    }

    private fun t(key: String, default: String) = LanguageHelper.getString(this, key, default)

    private fun showBooking(booking: JSONObject) {
        findViewById<LinearLayout>(R.id.customerDetailsLayout).apply {
            // Clearing first stops a second call from stacking lines on the old ones.
            removeAllViews()
            addLine(t("customer_details", "Customer Details"), bold = true)
            addField(t("name", "Name"), booking.optString("guest_book_name"))
            addField(t("email", "Email"), booking.optString("guest_email_id"))
            addField(t("phone", "Phone"), booking.optString("guest_contact_no"))
        }
        findViewById<LinearLayout>(R.id.orderDetailsLayout).apply {
            removeAllViews()
            addLine(t("table_booking_heading", "Table booking"), bold = true)
            addField(t("date", "Date"), booking.optString("guest_booking_date"))
            // "19:30:00" is shown as 19:30
            addField(t("time", "Time"), booking.optString("guest_booking_time").take(5))
            addField(t("guests", "Guests"), booking.optString("guest_count"))
            addField(t("comment", "Comment"), booking.optString("comment"))
        }
    }
}
