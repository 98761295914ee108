/*
 * Lets the user choose a start and end date and fetches a sales report for that range over HTTP,
 * then opens SalesReportViewActivity with the JSON reply. onCreate sets both dates to today and
 * wires the buttons. showDatePicker writes the picked day into a shared Calendar and into the
 * matching display string. fetchSalesReport reads connection settings, checks the strings, parses
 * them back into the calendars, and runs the request on a worker thread. Results return through
 * runOnUiThread, which hides the loading overlay and re-enables the button.
 */
package com.example.helloworldapp

import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class SalesReportActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var btnStartDateSelect: Button
    private lateinit var btnEndDateSelect: Button
    private lateinit var generateReportButton: Button
    private lateinit var tvLoading: TextView
    
    /**
     * These dd-MMM-yyyy strings are what fetchSalesReport checks; onCreate fills both, so after it
     * they are normally non-null.
     */
    private var startDateString: String? = null // Store date string directly
    private var endDateString: String? = null
    /**
     * Each calendar holds the day the picker opens on and, after checking, the day sent to the
     * API; both start at the current moment, time of day included.
     */
    private val startCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_sales_report)

        // fetchSalesReport reads api_url, printer_token and restaurant_key from this store, plus
        // the restaurant id through RestaurantIdHelper.
        sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE)

        btnStartDateSelect = findViewById(R.id.btnStartDateSelect)
        btnEndDateSelect = findViewById(R.id.btnEndDateSelect)
        generateReportButton = findViewById(R.id.btnGenerateReport)
        tvLoading = findViewById(R.id.tvLoading)

        val tvStartDateLabel = findViewById<TextView>(R.id.tvStartDateLabel)
        val tvEndDateLabel = findViewById<TextView>(R.id.tvEndDateLabel)
        
        // Apply Localization
        tvStartDateLabel.text = LanguageHelper.getString(this, "start_date", "Start Date")
        tvEndDateLabel.text = LanguageHelper.getString(this, "end_date", "End Date")
        generateReportButton.text = LanguageHelper.getString(this, "generate_report", "Generate Report")

        // Set default dates to today in dd-MMM-yyyy format
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
        // Locale.ENGLISH keeps month abbreviations the same on any device language, matching the
        // parser in fetchSalesReport.
        startDateString = dateFormat.format(startCalendar.time)
        endDateString = dateFormat.format(endCalendar.time)
        
        btnStartDateSelect.text = startDateString
        btnEndDateSelect.text = endDateString

        // Each button passes its own Calendar, so the dialog reopens on the day last chosen for
        // that side.
        btnStartDateSelect.setOnClickListener {
            showDatePicker(startCalendar, true)
        }

        btnEndDateSelect.setOnClickListener {
            showDatePicker(endCalendar, false)
        }

        generateReportButton.setOnClickListener {
            fetchSalesReport()
        }

        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener {
            finish()
        }
    }

    /**
     * The callback changes the passed calendar in place; set(year, month, day) leaves the time of
     * day untouched, and month stays zero-based as both DatePicker and Calendar use it.
     */
    private fun showDatePicker(calendar: Calendar, isStartDate: Boolean) {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            { _, selectedYear, selectedMonth, selectedDay ->
                calendar.set(selectedYear, selectedMonth, selectedDay)
                val selectedDateString = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                    .format(calendar.time)
                if (isStartDate) {
                    startDateString = selectedDateString
                    btnStartDateSelect.text = selectedDateString
                } else {
                    endDateString = selectedDateString
                    btnEndDateSelect.text = selectedDateString
                }
            },
            year,
            month,
            day
        )

        // Set max date to today
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        // maxDate stops future days, but the end may still come before the start; fetchSalesReport
        // rejects that.
        datePickerDialog.show()
    }

    /**
     * Locale.US keeps the yyyy-MM-dd digits ASCII for the query string.
     */
    private fun formatDateForAPI(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }

    /**
     * Runs settings checks, then date checks, each stopping with a toast, before any network work
     * starts.
     */
    private fun fetchSalesReport() {
        val baseUrl = sharedPreferences.getString("api_url", "") ?: ""
        val printerToken = sharedPreferences.getString("printer_token", "") ?: ""
        val restaurantId = RestaurantIdHelper.getPrimaryRestaurantId(sharedPreferences)
        val restaurantKey = sharedPreferences.getString("restaurant_key", "") ?: ""

        // A restaurant id of 0 is treated as not configured.
        if (baseUrl.isEmpty() || printerToken.isEmpty() || restaurantId == 0 || restaurantKey.isEmpty()) {
            Toast.makeText(this, LanguageHelper.getString(this, "please_configure_settings_first", "Please configure settings first"), Toast.LENGTH_SHORT).show()
            return
        }

        val startDateStr = startDateString
        val endDateStr = endDateString

        if (startDateStr == null || endDateStr == null) {
            Toast.makeText(this, LanguageHelper.getString(this, "please_select_both_dates", "Please select both start and end dates"), Toast.LENGTH_SHORT).show()
            return
        }

        // Validate that start date is not after end date
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
        // Both strings were made with this same pattern, so they parse back to midnight of the
        // chosen day.
        val startDate = dateFormat.parse(startDateStr)
        val endDate = dateFormat.parse(endDateStr)

        if (startDate == null || endDate == null) {
            Toast.makeText(this, LanguageHelper.getString(this, "invalid_date_format", "Invalid date format"), Toast.LENGTH_SHORT).show()
            return
        }

        // With both at midnight, the same day for start and end is not after, so a one-day report
        // is allowed.
        if (startDate.after(endDate)) {
            Toast.makeText(this, LanguageHelper.getString(this, "start_date_must_be_before_end_date", "Start date must be before end date"), Toast.LENGTH_SHORT).show()
            return
        }
        
        // Update calendars to ensure they match the parsed dates
        startCalendar.time = startDate
        // Resetting the calendars from the parsed dates drops the time of day and ties the request
        // to exactly what the buttons show.
        endCalendar.time = endDate

        // The button stays disabled until a runOnUiThread block below turns it back on, so only
        // one request runs at a time.
        findViewById<View>(R.id.loadingOverlay).visibility = View.VISIBLE
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = LanguageHelper.getString(this, "loading_sales_report", "Loading sales report...")
        generateReportButton.isEnabled = false

        // HttpURLConnection blocks, so the request runs off the main thread and every view change
        // goes back through runOnUiThread.
        Thread {
            var connection: java.net.HttpURLConnection? = null
            try {
                // Format dates for API (converts Calendar to yyyy-MM-dd format)
                val startDateFormatted = formatDateForAPI(startCalendar.time)
                val endDateFormatted = formatDateForAPI(endCalendar.time)

                // Normalize base URL
                var cleanUrl = baseUrl.trim()
                // Only one trailing slash is removed, so the join below does not produce a double
                // slash.
                if (cleanUrl.endsWith("/")) {
                    cleanUrl = cleanUrl.dropLast(1)
                }

                // Construct Sales Report URL
                // Format: /Api/saleReport.php?printer_token=...&restaurant_id=...&pwd=...&start_date=...&end_date=...
                val suffix = if (cleanUrl.contains("/Api/")) "" else "/Api"
                // A base without "/Api/" gets "/Api" inserted before the endpoint; token and key
                // are URL-encoded, while the dates and numeric id need no encoding.
                val encodedToken = java.net.URLEncoder.encode(printerToken, "UTF-8")
                val encodedKey = java.net.URLEncoder.encode(restaurantKey, "UTF-8")
                val urlString = "$cleanUrl$suffix/${ApiConfig.SALE_REPORT_ENDPOINT}?printer_token=$encodedToken&restaurant_id=$restaurantId&pwd=$encodedKey&start_date=$startDateFormatted&end_date=$endDateFormatted"
                val url = java.net.URL(urlString)
                
                connection = url.openConnection() as java.net.HttpURLConnection
                
                connection.requestMethod = "GET"
                // Also send the token as a header
                connection.setRequestProperty("printer_token", printerToken)
                // Timeouts are in milliseconds, 15 seconds each for connecting and for reading.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                // Reading responseCode sends the request; only 200 counts as success, and any
                // other code is shown to the user.
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val responseString = response.toString().trim()
                    // A body that is not a JSON object throws JSONException, which the catch below
                    // handles.
                    val jsonResponse = JSONObject(responseString)
                    
                    runOnUiThread {
                        findViewById<View>(R.id.loadingOverlay).visibility = View.GONE
                        // Launch SalesReportViewActivity with the JSON data
                        val intent = Intent(this, SalesReportViewActivity::class.java)
                        intent.putExtra("report_data", jsonResponse.toString())
                        startActivity(intent)
                        tvLoading.visibility = View.GONE
                        generateReportButton.isEnabled = true
                    }
                } else {
                    runOnUiThread {
                        findViewById<View>(R.id.loadingOverlay).visibility = View.GONE
                        // The loading text stays visible and now shows the failure with its HTTP
                        // code.
                        tvLoading.text = "${LanguageHelper.getString(this, "error_failed_to_fetch_report", "Error: Failed to fetch report")} (Code: $responseCode)"
                        generateReportButton.isEnabled = true
                    }
                }
                // Releases the connection on the normal path; the catch does the same when a step
                // throws.
                connection.disconnect()

            } catch (e: Exception) {
                // A failed read or a body that is not JSON also releases the connection and its stream
                connection?.disconnect()
                // The error goes both to the stack trace and to PrinterLogHelper, tagged with the
                // activity and generateReport.
                e.printStackTrace()
                PrinterLogHelper.logError(this, "SalesReportActivity", "generateReport", e)
                runOnUiThread {
                    findViewById<View>(R.id.loadingOverlay).visibility = View.GONE
                    // An exception without a message shows as "Error: null".
                    tvLoading.text = "${LanguageHelper.getString(this, "error", "Error")}: ${e.message}"
                    generateReportButton.isEnabled = true
                }
            }
        }.start()
    }
}
