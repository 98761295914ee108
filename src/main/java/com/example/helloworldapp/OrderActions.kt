package com.example.helloworldapp

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Gemeinsame Teile der Bestellseiten (MainActivity und die Detailseiten): API-Aufruf im
 * Hintergrund, Laden einer Bestellung, Fußleiste mit Annehmen (Zeitwahl) / Stornieren oder
 * erneutem Drucken.
 */
object OrderActions {

    private fun t(activity: Activity, key: String, default: String) = LanguageHelper.getString(activity, key, default)

    private fun toast(activity: Activity, text: String) =
        Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show()

    /**
     * Calls [endpoint] off the main thread. A 200 JSON answer with a success status goes to
     * [onSuccess] on the main thread; anything else only shows "[failText]: reason".
     */
    fun call(
        activity: Activity,
        endpoint: String,
        params: Map<String, String>,
        failText: String,
        connectTimeoutMs: Int = ApiConfig.ORDER_DETAIL_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = ApiConfig.ORDER_DETAIL_READ_TIMEOUT_MS,
        onSuccess: (JSONObject) -> Unit
    ) {
        Thread {
            var answer: JSONObject? = null
            val reason = try {
                val response = RestaurantApi.get(activity, endpoint, params, connectTimeoutMs, readTimeoutMs)
                val json = response.json()
                answer = json
                when {
                    response.code != 200 -> t(activity, "server_error", "Server error") + " (HTTP ${response.code})"
                    json == null -> t(activity, "invalid_server_response", "Invalid server response")
                    // An answer without "status" counts as success.
                    !ApiResponseHelper.isSuccessStatus(json.optInt("status", 0)) -> json.optString("message")
                    else -> null
                }
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            activity.runOnUiThread {
                val json = answer
                if (reason == null && json != null) onSuccess(json) else toast(activity, "$failText: $reason")
            }
        }.start()
    }

    /** The order's id, and the restaurant id when one came with the screen (else the saved one is used). */
    private fun params(orderId: String, restaurantId: Int, extra: Map<String, String> = emptyMap()) =
        mapOf("order_id" to orderId) +
            (if (restaurantId > 0) mapOf("restaurant_id" to restaurantId.toString()) else emptyMap()) + extra

    /** Loads one order, booking or invoice; [onLoaded] gets its JSON. */
    fun loadOrder(activity: Activity, orderId: String, restaurantId: Int, onLoaded: (JSONObject) -> Unit) {
        val failText = t(activity, "could_not_load_order", "Could not load the order")
        call(activity, ApiConfig.ORDER_DETAILS_ENDPOINT, params(orderId, restaurantId), failText) { json ->
            val order = try { ApiResponseHelper.extractOrderData(json) } catch (e: Exception) { null }
            if (order == null) toast(activity, "$failText: " + t(activity, "order_not_found", "Order not found"))
            else onLoaded(order)
        }
    }

    /**
     * Shows the footer that fits: an order already in the past orders gets only "Print again"
     * ([pastFooterId] with [printAgainId]); a new one gets Accept and Cancel ([newFooterId]).
     * [orderType] is the past-orders type ("order", "booking").
     */
    fun showFooter(
        activity: AppCompatActivity, orderId: String, restaurantId: Int, orderType: String,
        newFooterId: Int, pastFooterId: Int, printAgainId: Int, print: () -> Unit
    ) {
        if (OrderHelper.isOrderSaved(activity, orderId)) {
            activity.findViewById<View>(newFooterId).visibility = View.GONE
            activity.findViewById<View>(pastFooterId).visibility = View.VISIBLE
            activity.findViewById<Button>(printAgainId).apply {
                text = t(activity, "print_again", "Print again")
                setOnClickListener { print() }
            }
            return
        }
        activity.findViewById<View>(pastFooterId).visibility = View.GONE
        val footer = activity.findViewById<View>(newFooterId)
        footer.visibility = View.VISIBLE
        footer.findViewById<Button>(R.id.btnAccept).apply {
            text = t(activity, "accept", "Accept")
            setOnClickListener { askMinutes(activity) { minutes -> accept(activity, orderId, restaurantId, orderType, minutes, print) } }
        }
        footer.findViewById<Button>(R.id.btnCancel).apply {
            text = t(activity, "cancel_order_action", "Cancel")
            setOnClickListener {
                call(activity, ApiConfig.CANCEL_ORDER_ENDPOINT, params(orderId, restaurantId),
                    t(activity, "cancel_failed", "Cancel failed")) {
                    OrderHelper.saveOrder(activity, orderId, orderType, "cancelled")
                    toast(activity, t(activity, "order_cancelled", "Order cancelled"))
                    activity.finish()
                }
            }
        }
    }

    /** Sends the accept; on success prints once per id, saves it as accepted and closes the screen. */
    private fun accept(
        activity: AppCompatActivity, orderId: String, restaurantId: Int, orderType: String, minutes: Int, print: () -> Unit
    ) {
        call(activity, ApiConfig.ACCEPT_ORDER_ENDPOINT, params(orderId, restaurantId, mapOf("minutes" to minutes.toString())),
            t(activity, "accept_failed", "Accept failed")) {
            if (!OrderHelper.hasBeenPrinted(activity, orderId)) print()
            OrderHelper.markOrderPrinted(activity, orderId)
            OrderHelper.saveOrder(activity, orderId, orderType, "accepted")
            toast(activity, t(activity, "order_accepted", "Order accepted"))
            activity.finish()
        }
    }

    /** The time dialog: a preset closes it at once; a custom value must be a whole number above 0. */
    private fun askMinutes(activity: AppCompatActivity, onMinutes: (Int) -> Unit) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_time_selection, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        fun choose(minutes: Int) {
            dialog.dismiss()
            onMinutes(minutes)
        }
        view.findViewById<TextView>(R.id.tvDialogTitle).text = t(activity, "select_time", "Select time")
        val min = t(activity, "minutes_short", "min")
        mapOf(R.id.btn20Mins to 20, R.id.btn30Mins to 30, R.id.btn45Mins to 45, R.id.btn60Mins to 60).forEach { (id, minutes) ->
            view.findViewById<Button>(id).apply {
                text = "$minutes $min"
                setOnClickListener { choose(minutes) }
            }
        }
        val customInput = view.findViewById<View>(R.id.customInputLayout)
        val etCustom = view.findViewById<EditText>(R.id.etCustomMinutes)
        etCustom.hint = t(activity, "minutes", "Minutes")
        view.findViewById<Button>(R.id.btnCustom).apply {
            text = t(activity, "custom", "Custom")
            setOnClickListener { customInput.visibility = View.VISIBLE }
        }
        view.findViewById<Button>(R.id.btnConfirm).apply {
            text = t(activity, "confirm", "Confirm")
            setOnClickListener {
                val minutes = etCustom.text.toString().trim().toIntOrNull() ?: 0
                if (minutes <= 0) toast(activity, t(activity, "enter_valid_minutes", "Please enter the minutes (more than 0)"))
                else choose(minutes)
            }
        }
        view.findViewById<Button>(R.id.btnCancelDialog).apply {
            text = t(activity, "cancel", "Cancel")
            setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }
}

/** Adds one text line to a layout (the detail screens build their content in code). */
fun LinearLayout.addLine(text: String, bold: Boolean = false) {
    addView(TextView(context).apply {
        this.text = text
        textSize = if (bold) 17f else 16f
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 4, 0, 4)
    })
}

/** Adds "label: value", unless the value is blank. */
fun LinearLayout.addField(label: String, value: String) {
    if (value.isNotBlank()) addLine("$label: $value")
}
