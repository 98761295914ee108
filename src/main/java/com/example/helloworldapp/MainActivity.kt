/*
 * Shows pending orders in a RecyclerView backed by one mutable list that the adapter reads
 * directly. A self-reposting Runnable on the main-thread handler loads the list while the screen
 * is resumed, and onPause removes it so no loads are started in the background. Each successful
 * load replaces the whole list and redraws it.
 */
package com.example.helloworldapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * New Order tab: the pending orders, bookings and invoices of the logged-in restaurant, reloaded
 * when the screen resumes and every [REFRESH_INTERVAL_MS] while it is shown.
 */
class MainActivity : AppCompatActivity() {
    private val orders = mutableListOf<Order>()
    private lateinit var adapter: OrderAdapter
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run schedules the next one, so a load starts every 15 seconds until the runnable is
     * removed.
     */
    private val refresh = object : Runnable {
        override fun run() {
            loadOrders()
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_main)

        // Header tabs
        val btnNewOrder = findViewById<Button>(R.id.btnNewOrder)
        btnNewOrder.text = LanguageHelper.getString(this, "new_order", "New Order")
        btnNewOrder.isSelected = true

        val btnPastOrders = findViewById<Button>(R.id.btnPastOrders)
        btnPastOrders.text = LanguageHelper.getString(this, "past_orders", "Past Orders")
        btnPastOrders.isSelected = false
        btnPastOrders.setOnClickListener {
            startActivity(Intent(this, PastOrdersActivity::class.java))
            overridePendingTransition(0, 0)
            // finish keeps only one tab screen on the back stack when switching tabs.
            finish()
        }

        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        adapter = OrderAdapter(orders)
        val rvOrders = findViewById<RecyclerView>(R.id.rvOrders)
        rvOrders.layoutManager = LinearLayoutManager(this)
        rvOrders.adapter = adapter

        OrderNotificationService.startIfNotRunning(this)
    }

    override fun onResume() {
        super.onResume()
        // Loads at once, then again every interval until onPause
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    /** A failed load keeps the list as it is and says why. */
    private fun loadOrders() {
        OrderActions.call(
            this, ApiConfig.PENDING_ORDERS_ENDPOINT, emptyMap(),
            LanguageHelper.getString(this, "could_not_load_orders", "Could not load orders"),
            ApiConfig.ORDERS_API_CONNECT_TIMEOUT_MS, ApiConfig.ORDERS_API_READ_TIMEOUT_MS
        ) { json ->
            val data = json.optJSONArray("data")
            // The list is rebuilt from scratch; entries that are not objects are skipped, and a
            // missing data array leaves the list empty.
            orders.clear()
            for (i in 0 until (data?.length() ?: 0)) {
                val order = data?.optJSONObject(i) ?: continue
                // Missing fields fall back: orderid to an empty string and restaurant_id to 0.
                orders.add(Order(order.optString("orderid"), order.optInt("restaurant_id"), OrderTypeHelper.resolveType(order)))
            }
            // The whole data set is announced as changed, since any entry may differ after a
            // rebuild.
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 15_000L
    }
}
