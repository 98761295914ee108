/*
 * Tracks which orders are printed or being printed, throttles pending-order polling, and keeps a
 * JSON history of past orders in shared preferences. Printed ids live in an insertion-ordered set
 * that is loaded lazily from a comma-separated preference. That set is capped at 400, dropping the
 * oldest first. Claimed ids are held only in memory. claimOrder reserves an id, markOrderPrinted
 * records it as printed and keeps the claim, and releaseClaim drops a claim. All access to the two
 * sets goes through printedLock.
 */
package com.example.helloworldapp

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object OrderHelper {
    private const val PREFS_NAME = "AppSettings"
    private const val KEY_PRINTED_ORDER_IDS = "printed_order_ids"
    private const val MAX_PRINTED_IDS = 400

    /**
     * While true, millisUntilPendingPollAllowed returns a fixed 5000 ms. setNextPendingPollDelay
     * clears it.
     */
    @Volatile
    var isProcessingPrint = false
    /**
     * This deadline uses the elapsedRealtime clock, which does not jump when the wall clock
     * changes.
     */
    @Volatile
    private var nextPendingPollElapsed = 0L

    /**
     * Clears the processing flag and sets the deadline delayMs from now. For example, delayMs
     * 30000 at elapsed 100000 gives a deadline of 130000.
     */
    fun setNextPendingPollDelay(delayMs: Long) {
        isProcessingPrint = false
        nextPendingPollElapsed = SystemClock.elapsedRealtime() + delayMs
    }

    fun millisUntilPendingPollAllowed(): Long {
        if (isProcessingPrint) return 5000L
        // Returns the time left until the deadline, clamped at zero once it has passed. At elapsed
        // 125000 with deadline 130000 this returns 5000.
        return (nextPendingPollElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    }
    private const val KEY_PAST_ORDERS = "past_orders"

    private val printedLock = Any()
    private val printedOrderIds = LinkedHashSet<String>()
    // Orders currently taken by a print job, kept in memory only
    private val claimedOrderIds = LinkedHashSet<String>()
    /**
     * Guarded by printedLock. It is set once the preference is parsed, so later calls skip
     * reloading.
     */
    private var printedIdsLoaded = false

    /**
     * Trimming makes " 123 " and "123" count as the same order.
     */
    private fun normalizeOrderId(orderId: String): String = orderId.trim()

    private fun ensurePrintedIdsLoaded(context: Context) {
        synchronized(printedLock) {
            if (printedIdsLoaded) return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Ids are stored comma-separated. Blank entries from stray commas are dropped.
            val raw = prefs.getString(KEY_PRINTED_ORDER_IDS, "") ?: ""
            if (raw.isNotBlank()) {
                raw.split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { printedOrderIds.add(it) }
            }
            printedIdsLoaded = true
        }
    }

    private fun persistPrintedIds(context: Context) = synchronized(printedLock) {
        // Snapshot and write happen under the lock, so the last write holds the newest set.
        val serialized = printedOrderIds.joinToString(",")
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRINTED_ORDER_IDS, serialized)
            .apply()
    }

    /**
     * LinkedHashSet keeps insertion order, so the first element is the oldest. A set of 401
     * entries loses its first one.
     */
    private fun trimOldest(set: LinkedHashSet<String>) {
        while (set.size > MAX_PRINTED_IDS) {
            set.remove(set.first())
        }
    }

    fun shouldSkipDuplicateOrder(context: Context, orderId: String): Boolean {
        val id = normalizeOrderId(orderId)
        // An empty id counts as a duplicate, so it is never processed.
        if (id.isEmpty()) return true

        ensurePrintedIdsLoaded(context)
        synchronized(printedLock) {
            // An id that is already printed, or claimed by another job, is a duplicate.
            if (printedOrderIds.contains(id) || claimedOrderIds.contains(id)) return true
        }
        // Otherwise this falls back to the saved history, parsing the whole JSON list outside the
        // lock.
        return isOrderSaved(context, id)
    }

    fun hasBeenPrinted(context: Context, orderId: String): Boolean {
        val id = normalizeOrderId(orderId)
        // Checks only the printed set. Claims and history are ignored here.
        if (id.isEmpty()) return false
        ensurePrintedIdsLoaded(context)
        synchronized(printedLock) {
            return printedOrderIds.contains(id)
        }
    }

    /**
     * The check and the add happen under one lock, so only one caller can claim a given id.
     * Returns false for empty, printed or already claimed ids.
     */
    fun claimOrder(context: Context, orderId: String): Boolean {
        val id = normalizeOrderId(orderId)
        if (id.isEmpty()) return false
        ensurePrintedIdsLoaded(context)
        synchronized(printedLock) {
            if (printedOrderIds.contains(id) || claimedOrderIds.contains(id)) return false
            claimedOrderIds.add(id)
            // Claims are also capped at 400, dropping the oldest claim.
            trimOldest(claimedOrderIds)
            return true
        }
    }

    fun releaseClaim(orderId: String) {
        val id = normalizeOrderId(orderId)
        if (id.isEmpty()) return
        synchronized(printedLock) {
            // Removing an absent id does nothing. Claims are memory-only, so nothing is persisted.
            claimedOrderIds.remove(id)
        }
    }

    fun markOrderPrinted(context: Context, orderId: String) {
        val id = normalizeOrderId(orderId)
        if (id.isEmpty()) return
        ensurePrintedIdsLoaded(context)
        synchronized(printedLock) {
            // Also adding the id to the claims makes claimOrder keep refusing it, even if it ages
            // out of the printed set first.
            claimedOrderIds.add(id)
            // Re-insert so the id moves to the newest position
            printedOrderIds.remove(id)
            printedOrderIds.add(id)
            trimOldest(printedOrderIds)
        }
        // Runs after the lock is released. persistPrintedIds takes the lock again to snapshot the
        // set.
        persistPrintedIds(context)
    }

    /**
     * Upserts by orderId. An existing entry gets a new status and updatedAt but keeps its type and
     * createdAt. Otherwise a new entry with both timestamps is appended. The whole list is read,
     * changed and written back.
     */
    fun saveOrder(context: Context, orderId: String, orderType: String, status: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ordersJson = prefs.getString(KEY_PAST_ORDERS, "[]")
        
        try {
            val ordersArray = JSONArray(ordersJson)
            var found = false
            
            // Check if order already exists
            for (i in 0 until ordersArray.length()) {
                val order = ordersArray.getJSONObject(i)
                if (order.optString("orderId") == orderId) {
                    // Update existing order
                    order.put("status", status)
                    order.put("updatedAt", getCurrentTimestamp())
                    found = true
                    break
                }
            }
            
            if (!found) {
                // Add new order
                val newOrder = JSONObject()
                newOrder.put("orderId", orderId)
                newOrder.put("orderType", orderType)
                newOrder.put("status", status)
                newOrder.put("createdAt", getCurrentTimestamp())
                newOrder.put("updatedAt", getCurrentTimestamp())
                ordersArray.put(newOrder)
            }
            
            prefs.edit().putString(KEY_PAST_ORDERS, ordersArray.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAllPastOrders(context: Context): List<JSONObject> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ordersJson = prefs.getString(KEY_PAST_ORDERS, "[]")
        val ordersList = mutableListOf<JSONObject>()
        
        try {
            val ordersArray = JSONArray(ordersJson)
            for (i in 0 until ordersArray.length()) {
                ordersList.add(ordersArray.getJSONObject(i))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Timestamps are compared as strings, and the fixed-width layout sorts them in time order,
        // newest first. Entries without updatedAt use "0" and sort last.
        return ordersList.sortedByDescending { 
            it.optString("updatedAt", "0")
        }
    }

    fun getOrdersByType(context: Context, orderType: String): List<JSONObject> {
        val allOrders = getAllPastOrders(context)
        return allOrders.filter { it.optString("orderType") == orderType }
    }

    fun getOrdersByStatus(context: Context, status: String): List<JSONObject> {
        val allOrders = getAllPastOrders(context)
        return allOrders.filter { it.optString("status") == status }
    }

    fun isOrderSaved(context: Context, orderId: String): Boolean {
        // Compares exactly against the stored orderId, with no trimming.
        if (orderId.isBlank()) return false
        val allOrders = getAllPastOrders(context)
        return allOrders.any { it.optString("orderId") == orderId }
    }

    fun clearAllOrders(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Resets only the history. Printed ids are kept under their own key.
        prefs.edit().putString(KEY_PAST_ORDERS, "[]").apply()
    }

    private fun getCurrentTimestamp(): String {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }
}
