/*
 * Shows a sales report that arrives as a JSON string in the "report_data" intent extra, and can
 * send the same report to a printer. onCreate looks up the report container and then hands the
 * parsed JSON to displaySalesReport. displaySalesReport builds rows in the order logo, date range,
 * title, order types, payment modes and summary, using the small addCenteredText, addItemRow and
 * addSeparator helpers. The logo is fetched on a background thread and inserted at the top when it
 * arrives. printSalesReport re-reads the extra rather than reusing anything already displayed.
 */
package com.example.helloworldapp

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * The report is built once in onCreate and is not rebuilt on later lifecycle calls.
 */
class SalesReportViewActivity : AppCompatActivity() {

    /**
     * Every helper appends to this layout, so it must be assigned in onCreate before
     * displaySalesReport or any helper runs.
     */
    private lateinit var reportContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_sales_report_view)

        // Setup menu button
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // The layout must put a LinearLayout as the first child of cardReport. Otherwise the cast
        // throws before the print button is wired.
        reportContainer = findViewById<CardView>(R.id.cardReport).getChildAt(0) as LinearLayout

        // Get report data from intent
        val reportDataString = intent.getStringExtra("report_data")
        // If the extra is missing or is not valid JSON, the card stays as the layout defines it
        // and the error is only printed.
        if (reportDataString != null) {
            try {
                val reportData = JSONObject(reportDataString)
                displaySalesReport(reportData)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Print button
        val btnPrint = findViewById<Button>(R.id.btnPrint)
        // LanguageHelper gets a key and an English fallback text. The same pattern is used for
        // every label in this file.
        btnPrint.text = LanguageHelper.getString(this, "print", "Print")
        btnPrint.setOnClickListener {
            printSalesReport()
        }
    }

    private fun displaySalesReport(jsonResponse: JSONObject) {
        // Clearing first means a repeated call replaces the report instead of appending a second
        // copy.
        reportContainer.removeAllViews()
        
        try {
            // Check if response has status and data
            val status = jsonResponse.optInt("status", -1)
            // The report is only drawn when status is exactly 0 and a data object exists. A
            // missing status defaults to -1 and ends here with the container left empty.
            if (status != 0 || !jsonResponse.has("data")) {
                return
            }

            val data = jsonResponse.getJSONObject("data")

            // Display logo if available (at the top)
            val printerLogo = data.optString("printer_logo", "")
            if (printerLogo.isNotEmpty()) {
                // The download is asynchronous, so the rows below are added before the logo
                // appears.
                loadAndDisplayLogo(printerLogo)
            }

            // Date range
            val startDate = data.optString("start_date", "")
            val endDate = data.optString("end_date", "")
            // Format dates from yyyy-MM-dd to dd-MM-yyyy
            val formattedStartDate = formatDate(startDate, "yyyy-MM-dd", "dd-MM-yyyy")
            val formattedEndDate = formatDate(endDate, "yyyy-MM-dd", "dd-MM-yyyy")
            addCenteredText("$formattedStartDate ${LanguageHelper.getString(this, "to", "to")} $formattedEndDate", 18f, true)
            
            // Sales Report Title
            addCenteredText(LanguageHelper.getString(this, "sales_report", "Sales Report"), 20f, true)
            addSeparator()

            // Order Type
            if (data.has("delivery_type")) {
                val deliveryType = data.getJSONObject("delivery_type")
                addCenteredText(LanguageHelper.getString(this, "order_type", "Order type"), 16f, true)
                
                // Delivery
                if (deliveryType.has("delivery")) deliveryType.getJSONObject("delivery").let {
                    val count = it.optInt("count", 0)
                    val amount = it.optString("amount", "0.00")
                    val formattedAmount = CurrencyHelper.formatCurrency(this, amount)
                    if (count > 0) {
                        addItemRow("${LanguageHelper.getString(this, "delivery", "DELIVERY")} ${count}x", formattedAmount)
                    }
                }
                
                // Pickup
                if (deliveryType.has("pickup")) deliveryType.getJSONObject("pickup").let {
                    val count = it.optInt("count", 0)
                    val amount = it.optString("amount", "0.00")
                    val formattedAmount = CurrencyHelper.formatCurrency(this, amount)
                    if (count > 0) {
                        addItemRow("${LanguageHelper.getString(this, "pickup", "PICKUP")} ${count}x", formattedAmount)
                    }
                }
                addSeparator()
            }

            // Payment Mode
            if (data.has("payment_methods")) {
                val paymentMethods = data.getJSONObject("payment_methods")
                addCenteredText(LanguageHelper.getString(this, "payment_mode", "Payment mode"), 16f, true)
                
                // Every key in payment_methods becomes its own row. Each value must be a JSON
                // object, or getJSONObject throws and the rest of the report is skipped.
                val keys = paymentMethods.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val method = paymentMethods.getJSONObject(key)
                    val count = method.optInt("count", 0)
                    val amount = method.optString("amount", "0.00")
                    val formattedAmount = CurrencyHelper.formatCurrency(this, amount)
                    if (count > 0) {
                        // Capitalize the first letter of the method key
                        val capitalizedKey = key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                        addItemRow("$capitalizedKey ${count}x", formattedAmount)
                    }
                }
                addSeparator()
            }

            // Summary
            if (data.has("summary")) {
                val summary = data.getJSONObject("summary")
                addCenteredText(LanguageHelper.getString(this, "summary", "Summary"), 16f, true)
                
                val totalOrders = summary.optString("total_orders", "0")
                // Parsing through Double accepts "12" and "12.0" and truncates to 12. Non-numeric
                // text gives 0, which hides the row.
                val totalOrderCount = totalOrders.toDoubleOrNull()?.toInt() ?: 0
                val totalAmount = summary.optString("total_amount", "0.00")
                val formattedTotalAmount = CurrencyHelper.formatCurrency(this, totalAmount)
                val totalOrderLabel = LanguageHelper.getString(this, "total_order", "total order")
                if (totalOrderCount != 0) {
                    addItemRow(totalOrderLabel, "${totalOrderCount}x")
                }
                // The check hides only values that parse to zero. An unparseable string yields
                // null, which is not 0.0, so its row is still shown.
                if (totalAmount.toDoubleOrNull() != 0.0) {
                    addItemRow(LanguageHelper.getString(this, "total_amount", "Total Amount"), formattedTotalAmount)
                }
                
                // Cancelled orders
                if (data.has("cancelled_orders")) data.getJSONObject("cancelled_orders").let {
                    val count = it.optInt("count", 0)
                    val amount = it.optString("amount", "0.00")
                    val formattedAmount = CurrencyHelper.formatCurrency(this, amount)
                    if (count > 0) {
                        addItemRow("${LanguageHelper.getString(this, "cancel_order", "Cancel order")} ${count}x", formattedAmount)
                    }
                }
                
                // Tax 7%
                val tax7 = summary.optString("total_tax_7", "0")
                // As with total amount, a missing key falls back to "0" and hides the row.
                // Non-numeric text still shows it.
                if (tax7.toDoubleOrNull() != 0.0) {
                    val tax7Amount = summary.optString("total_tax_7", "0.00")
                    val formattedTax7 = CurrencyHelper.formatCurrency(this, tax7Amount)
                    addItemRow(LanguageHelper.getString(this, "vat_7", "Vat 7%"), formattedTax7)
                }
                
                // Tax 19%
                val tax19 = summary.optString("total_tax_19", "0")
                if (tax19.toDoubleOrNull() != 0.0) {
                    val tax19Amount = summary.optString("total_tax_19", "0.00")
                    val formattedTax19 = CurrencyHelper.formatCurrency(this, tax19Amount)
                    addItemRow(LanguageHelper.getString(this, "vat_19", "Vat 19%"), formattedTax19)
                }
                
                // Delivery fees
                val deliveryFees = summary.optString("total_delivery_charges", "0")
                if (deliveryFees.toDoubleOrNull() != 0.0) {
                    val deliveryChargeAmount = summary.optString("total_delivery_charges", "0.00")
                    val formattedDelivery = CurrencyHelper.formatCurrency(this, deliveryChargeAmount)
                    addItemRow(LanguageHelper.getString(this, "delivery_charge", "Delivery Charge"), formattedDelivery)
                }
                
                // Discount
                val discount = summary.optString("total_discount", "0")
                if (discount.toDoubleOrNull() != 0.0) {
                    val discountAmount = summary.optString("total_discount", "0.00")
                    val formattedDiscount = CurrencyHelper.formatCurrency(this, discountAmount)
                    addItemRow(LanguageHelper.getString(this, "total_discount", "Total Discount"), formattedDiscount)
                }
                
                // Extra cost
                val extraCost = summary.optString("total_extra_cost", "0")
                if (extraCost.toDoubleOrNull() != 0.0) {
                    val extraCostAmount = summary.optString("total_extra_cost", "0.00")
                    val formattedExtraCost = CurrencyHelper.formatCurrency(this, extraCostAmount)
                    addItemRow(LanguageHelper.getString(this, "extra_cost", "Extra Cost"), formattedExtraCost)
                }
                
                // This separator sets the grand total apart from the detail rows above.
                addSeparator()
                
                // Grand Total
                val grandTotal = summary.optString("grand_total", "0.00")
                if (grandTotal.toDoubleOrNull() != 0.0) {
                    val formattedGrandTotal = CurrencyHelper.formatCurrency(this, grandTotal)
                    // Only the grand total row is bold. That also enlarges its value and gives it
                    // the fixed highlight colour used in addItemRow.
                    addItemRow(LanguageHelper.getString(this, "grand_total", "Grand Total"), formattedGrandTotal, isBold = true)
                }
                
                addSeparator()
            }

        } catch (e: Exception) {
            // A parse or type error part way through keeps the rows already added, so the report
            // can appear cut off.
            e.printStackTrace()
        }
    }

    private fun addCenteredText(text: String, textSize: Float, isBold: Boolean = false) {
        val textView = TextView(this)
        textView.text = text
        // TextView.textSize is in sp, while the padding below is in raw pixels.
        textView.textSize = textSize
        textView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        textView.gravity = android.view.Gravity.CENTER
        textView.setPadding(0, 8, 0, 8)
        if (isBold) {
            textView.setTypeface(null, Typeface.BOLD)
        }
        reportContainer.addView(textView)
    }

    private fun addItemRow(label: String, value: String, isRightAligned: Boolean = false, isBold: Boolean = false) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, 6, 0, 6)
        row.gravity = android.view.Gravity.CENTER_VERTICAL

        val labelView = TextView(this)
        labelView.text = label
        labelView.textSize = 15f
        labelView.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        // A width of 0 with weight 1 makes the label take all leftover width. This pushes the
        // wrap-content value to the right edge of the row.
        labelView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        labelView.gravity = android.view.Gravity.START
        if (isBold) {
            labelView.setTypeface(null, Typeface.BOLD)
        }

        val valueView = TextView(this)
        valueView.text = value
        valueView.textSize = 15f
        // Bold rows use a fixed colour literal instead of the theme colour resource.
        valueView.setTextColor(if (isBold) Color.parseColor("#FF6B00") else ContextCompat.getColor(this, R.color.text_secondary))
        valueView.gravity = android.view.Gravity.END
        valueView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        if (isBold) {
            valueView.setTypeface(null, Typeface.BOLD)
            valueView.textSize = 18f
        }

        row.addView(labelView)
        row.addView(valueView)
        reportContainer.addView(row)
    }

    private fun loadAndDisplayLogo(logoUrl: String) {
        // Network access is not allowed on Android's main thread, so the fetch runs on a plain
        // background thread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(logoUrl)
                connection = url.openConnection() as HttpURLConnection
                
                // Connecting and reading each time out after 10000 ms, that is 10 seconds. A
                // timeout lands in the catch block.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doInput = true
                connection.connect()
                
                val inputStream = connection.inputStream
                // BitmapFactory returns null for data it cannot decode. The ImageView below is
                // then added with no image.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                
                inputStream.close()
                connection.disconnect()
                
                // Update UI on main thread
                runOnUiThread {
                    val imageView = ImageView(this)
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.setMargins(0, 0, 0, 16)
                    imageView.layoutParams = lp
                    // FIT_XY with adjustViewBounds stretches the logo across the container width.
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    imageView.adjustViewBounds = true
                    imageView.setImageBitmap(bitmap)
                    // Index 0 puts the logo above the date range even though it is added after
                    // every other row.
                    reportContainer.addView(imageView, 0) // Add at the beginning
                }
            } catch (e: Exception) {
                // Any failure (bad URL, timeout, HTTP error) leaves the report without a logo; the
                // other rows are unaffected. The connection and its stream are released.
                connection?.disconnect()
                e.printStackTrace()
            }
        }.start()
    }

    private fun addSeparator() {
        // The height of 1 is in pixels, so the line stays one physical pixel thick on every screen
        // density.
        val separator = View(this)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1
        )
        params.setMargins(0, 12, 0, 12)
        separator.layoutParams = params
        separator.setBackgroundColor(Color.parseColor("#333333"))
        reportContainer.addView(separator)
    }

    /**
     * A new formatter pair is created on each call, in the device's default locale. A null parse
     * result or any exception returns the input text.
     */
    private fun formatDate(dateString: String, fromFormat: String, toFormat: String): String {
        return try {
            val inputFormat = java.text.SimpleDateFormat(fromFormat, java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat(toFormat, java.util.Locale.getDefault())
            val date = inputFormat.parse(dateString)
            date?.let { outputFormat.format(it) } ?: dateString
        } catch (e: Exception) {
            dateString
        }
    }

    private fun printSalesReport() {
        // The extra is parsed again here instead of sharing state with displaySalesReport. Only
        // the data object is passed to the printer helper.
        val reportDataString = intent.getStringExtra("report_data")
        if (reportDataString != null) {
            try {
                val fullJsonResponse = JSONObject(reportDataString)
                val status = fullJsonResponse.optInt("status", -1)
                // This is the same status 0 and data check as the display. When it fails, nothing
                // is printed and no message is shown.
                if (status == 0 && fullJsonResponse.has("data")) {
                    val data = fullJsonResponse.getJSONObject("data")
                    PrinterHelper.printSalesReport(this, data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The toast appears only when parsing or PrinterHelper throws, not when the status
                // check fails.
                android.widget.Toast.makeText(this, LanguageHelper.getString(this, "failed_to_print_report", "Failed to print report"), android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
