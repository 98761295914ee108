package com.example.helloworldapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * One order: customer, items with addons and toppings, totals, payment and instructions; a new
 * order can be accepted or cancelled, a past one printed again.
 */
class OrderDetailActivity : AppCompatActivity() {
    private lateinit var orderId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_order_detail)
        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        orderId = intent.getStringExtra("order_id") ?: ""
        // Past Orders sends no restaurant id; then the saved one is used
        val restaurantId = intent.getIntExtra("restaurant_id", 0)
        findViewById<TextView>(R.id.tvOrderIdHeader).text = "${t("order_id", "Order ID")}: $orderId"

        OrderActions.loadOrder(this, orderId, restaurantId) { order ->
            showOrder(order)
            OrderActions.showFooter(this, orderId, restaurantId, "order", R.id.footerLayoutNewOrder,
                R.id.footerLayoutPastOrder, R.id.btnPrintPastOrder) {
                PrinterHelper.printOrder(applicationContext, order)
            }
        }
    }

    private fun t(key: String, default: String) = LanguageHelper.getString(this, key, default)

    private fun money(amount: String) = CurrencyHelper.formatCurrency(this, amount.ifBlank { "0" })

    private fun showOrder(order: JSONObject) {
        val isDelivery = order.optString("deliverytype").equals("DELIVERY", ignoreCase = true)
        findViewById<LinearLayout>(R.id.customerDetailsLayout).apply {
            removeAllViews()
            addLine(t("customer_details", "Customer Details"), bold = true)
            addField(t("name", "Name"), order.optString("customername"))
            addField(t("phone", "Phone"), order.optString("customercellphone"))
            addField(t("email", "Email"), order.optString("customeremail"))
            if (isDelivery) {
                val place = "${order.optString("deliveryzip")} ${order.optString("deliverycity")}".trim()
                addField(t("address", "Address"), listOf(order.optString("deliveryarea"), place).filter { it.isNotBlank() }.joinToString(", "))
            }
        }

        val details = findViewById<LinearLayout>(R.id.orderDetailsLayout)
        details.removeAllViews()
        details.addLine(t("order_details", "Order Details"), bold = true)
        details.addField(t("order_type", "Order Type"),
            if (isDelivery) t("delivery_delivery", "Delivery") else t("delivery_takeaway", "Takeaway"))
        details.addField(t("order_date", "Order Date"), order.optString("orderdate"))
        // delivery_note_status 0 means as soon as possible
        details.addField(t("time", "Time"), if (order.optInt("delivery_note_status", 0) == 0) t("asap", "ASAP")
            else "${order.optString("deliverydate")} ${order.optString("deliverytime")}".trim())

        val cart = order.optJSONArray("cart") ?: JSONArray()
        for (i in 0 until cart.length()) {
            val item = cart.optJSONObject(i) ?: continue
            val size = item.optString("size_value").let { if (it.isBlank()) "" else " ($it)" }
            details.addLine("${item.optInt("quantity", 1)} x ${item.optString("menuname")}$size  ${money(item.optString("total_price"))}", bold = true)
            val addons = item.optJSONArray("addons") ?: JSONArray()
            for (a in 0 until addons.length()) {
                val addon = addons.optJSONObject(a) ?: continue
                details.addLine("  + ${addon.optString("combo_name")}")
                val toppings = addon.optJSONArray("topping") ?: JSONArray()
                for (p in 0 until toppings.length()) {
                    val topping = toppings.optJSONObject(p) ?: continue
                    details.addLine("      ${topping.optString("toppingname")}  ${money(topping.optString("toppingprice"))}")
                }
            }
            details.addField("  " + t("note", "Note"), item.optString("specialinstruction"))
        }

        details.addLine(" ")
        details.addField(t("order_subtotal", "Order Subtotal"), money(order.optString("ordersubtotal")))
        // Amounts of 0 are left out
        listOf(
            Triple("vat_7", "Vat 7%", "tax_value1"), Triple("vat_19", "Vat 19%", "tax_value2"),
            Triple("discount", "Discount", "total_discount"), Triple("delivery_charge", "Delivery Charge", "delivery_charged"),
            Triple("extra_cost", "Extra Cost", "extra_cost")
        ).forEach { (key, default, field) ->
            val amount = order.optString(field)
            if ((amount.replace(',', '.').toDoubleOrNull() ?: 0.0) != 0.0) details.addField(t(key, default), money(amount))
        }
        details.addField(t("coupon_code", "Coupon Code"), order.optString("coupon_code"))
        details.addLine("${t("total_price", "Total Price")}: ${money(order.optString("ordertotalprice"))}", bold = true)

        val payment = order.optString("payment_type")
        details.addField(t("payment_mode", "Payment mode"), when (payment.uppercase()) {
            "COD" -> t("payment_cod", "Cash")
            "STRIPE" -> t("payment_stripe", "Online Payment")
            "PAYPAL" -> t("payment_paypal", "PayPal")
            "ECCARD" -> t("payment_eccard", "EC-Card")
            else -> payment
        })
        details.addField(t("instructions", "Instructions"), order.optString("instructions"))
    }
}
