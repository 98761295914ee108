/*
 * Shows past orders in a list that can be narrowed by kind (all, orders, bookings) and by a single
 * calendar day. onCreate sets up the header tabs and filter buttons; each button changes
 * currentFilter or selectedDateString and then calls loadOrders, which rebuilds the adapter from
 * lists fetched from OrderHelper. The date picker stores the chosen day as English dd-MMM-yyyy
 * text, which loadOrders parses back to compare days. onResume reloads, so the list is rebuilt on
 * every return to this screen.
 */
package com.example.helloworldapp

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class PastOrdersActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnSelectDate: Button
    private lateinit var btnClearDate: Button
    private lateinit var btnViewAll: Button
    private lateinit var btnOrders: Button
    private lateinit var btnBookings: Button
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Null means no date filter; otherwise it holds the picker's dd-MMM-yyyy text, which is also
     * shown as the date button's label.
     */
    private var selectedDateString: String? = null
    /**
     * Only "order" and "booking" narrow the list in loadOrders; any other value shows every order.
     */
    private var currentFilter: String = "all" // "all", "order", "booking"
    private var allOrders: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_past_orders)

        // Header tabs
        val btnNewOrder = findViewById<Button>(R.id.btnNewOrder)
        btnNewOrder.text = LanguageHelper.getString(this, "new_order", "New Order")
        btnNewOrder.isSelected = false
        // Finishing here makes the tabs replace each other instead of stacking activities.
        btnNewOrder.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(0, 0)
            finish()
        }

        val btnPastOrders = findViewById<Button>(R.id.btnPastOrders)
        btnPastOrders.text = LanguageHelper.getString(this, "past_orders", "Past Orders")
        btnPastOrders.isSelected = true

        btnSelectDate = findViewById(R.id.btnSelectDate)
        btnSelectDate.text = LanguageHelper.getString(this, "date_select", "Select Date")
        
        btnClearDate = findViewById(R.id.btnClearDate)
        btnClearDate.text = LanguageHelper.getString(this, "clear_date", "Clear")

        recyclerView = findViewById(R.id.recyclerViewPastOrders)

        btnViewAll = findViewById(R.id.btnViewAll)
        btnViewAll.text = LanguageHelper.getString(this, "view_all", "View All")
        
        btnOrders = findViewById(R.id.btnOrders)
        btnOrders.text = LanguageHelper.getString(this, "orders", "Orders")
        
        btnBookings = findViewById(R.id.btnBookings)
        btnBookings.text = LanguageHelper.getString(this, "bookings", "Bookings")
        
        // Called before the first load so the button highlight matches the initial "all" filter.
        updateFilterButtons()

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnSelectDate.setOnClickListener {
            showDatePicker()
        }
        
        btnClearDate.setOnClickListener {
            selectedDateString = null
            btnSelectDate.text = LanguageHelper.getString(this, "date_select", "Select Date")
            loadOrders()
        }
        
        btnViewAll.setOnClickListener {
            currentFilter = "all"
            updateFilterButtons()
            loadOrders()
        }
        
        btnOrders.setOnClickListener {
            currentFilter = "order"
            updateFilterButtons()
            loadOrders()
        }
        
        btnBookings.setOnClickListener {
            currentFilter = "booking"
            updateFilterButtons()
            loadOrders()
        }

        val btnMenu = findViewById<ImageButton>(R.id.btnMenu)
        btnMenu.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        loadOrders()
    }

    private fun loadOrders() {
        // Get all past orders
        allOrders = OrderHelper.getAllPastOrders(this)
        
        // The order and booking filters query OrderHelper again rather than filtering allOrders.
        val ordersToShow = when (currentFilter) {
            "order" -> OrderHelper.getOrdersByType(this, "order")
            "booking" -> OrderHelper.getOrdersByType(this, "booking")
            else -> allOrders
        }

        // Filter by date if date is selected
        val filtered = selectedDateString?.let { dateStr ->
            try {
                // Must use the same pattern and locale as showDatePicker, or parse throws and the
                // outer catch shows the list without a date filter.
                val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                val selectedDate = dateFormat.parse(dateStr)
                selectedDate?.let {
                    // Both sides are formatted as yyyy-MM-dd, so orders match by calendar day and
                    // their time of day is ignored.
                    val dayStart = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(it)
                    ordersToShow.filter { order ->
                        val updatedAt = order.optString("updatedAt", order.optString("createdAt", ""))
                        if (updatedAt.isNotEmpty()) {
                            try {
                                // Timestamps must look like yyyy-MM-dd HH:mm:ss; any other shape
                                // throws, and that order is left out of the result.
                                val orderDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(updatedAt)
                                orderDate?.let { od ->
                                    val orderDayStart = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(od)
                                    orderDayStart == dayStart
                                } ?: false
                            } catch (e: Exception) {
                                false
                            }
                        } else {
                            // Orders with no timestamp never match a selected date, even though
                            // they appear when no date is set.
                            false
                        }
                    }
                } ?: ordersToShow
            } catch (e: Exception) {
                e.printStackTrace()
                // If the selected date cannot be parsed, the unfiltered list is shown instead of
                // an empty one.
                ordersToShow
            }
        } ?: ordersToShow

        // A new adapter is built on each load, replacing the previous list completely.
        val adapter = PastOrdersAdapter(filtered)
        recyclerView.adapter = adapter
        
        if (filtered.isEmpty()) {
            // Could show a toast or update UI to show "No order found"
        }
    }
    
    private fun updateFilterButtons() {
        btnViewAll.isSelected = currentFilter == "all"
        btnOrders.isSelected = currentFilter == "order"
        btnBookings.isSelected = currentFilter == "booking"
    }

    private fun showDatePicker() {
        // Because calendar keeps the last chosen day, the picker reopens on that day; before any
        // choice it opens on today.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(this,
            { _, selectedYear, selectedMonth, selectedDay ->
                calendar.set(selectedYear, selectedMonth, selectedDay)
                val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                selectedDateString = dateFormat.format(calendar.time)
                btnSelectDate.text = selectedDateString
                loadOrders()
            }, year, month, day)

        // Caps selection at the current moment, so future days cannot be picked.
        dpd.datePicker.maxDate = System.currentTimeMillis()
        dpd.show()
    }

    override fun onResume() {
        super.onResume()
        // Reload orders when returning to this activity
        loadOrders()
    }
}
