/*
 * Stand-in for the printer API and the restaurant API, which cannot be had here: a small HTTP
 * server on 127.0.0.1 with seeded devices, orders and settings, kept in memory. Every answer is
 * computed from that state. Compiled with the tests; `main` starts it for a manual run.
 */
package stubserver

import com.example.helloworldapp.ApiConfig
import com.example.helloworldapp.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

class RestaurantStubServer(port: Int = 0) {

    companion object {
        const val DEVICE_CODE = "DEV-1001"
        const val DEVICE_CODE_GERMAN = "DEV-2002"
        const val RESTAURANT_ID = 11
        const val RESTAURANT_ID_GERMAN = 22
        const val PRINTER_TOKEN = "tok-1001"
        const val PRINTER_TOKEN_GERMAN = "tok-2002"
        const val RESTAURANT_KEY = "roma-key"
        const val RESTAURANT_KEY_GERMAN = "berlin-key"

        private val LOGIN_PATH = ApiConfig.LOGIN_API_URL.removePrefix(ApiConfig.PRINTER_API_HOST)
        private val LOG_PATH = ApiConfig.LOG_API_URL.removePrefix(ApiConfig.PRINTER_API_HOST)
        private val VERSION_PATH = ApiConfig.VERSION_API_URL.removePrefix(ApiConfig.PRINTER_API_HOST)
        private const val API_PREFIX = "/Api/"
        private val RESTAURANT_ENDPOINTS = setOf(
            ApiConfig.PENDING_ORDERS_ENDPOINT, ApiConfig.ORDER_DETAILS_ENDPOINT, ApiConfig.ACCEPT_ORDER_ENDPOINT,
            ApiConfig.CANCEL_ORDER_ENDPOINT, ApiConfig.SALE_REPORT_ENDPOINT, ApiConfig.WEBSITE_SETTINGS_ENDPOINT,
            ApiConfig.SAVE_WEBSITE_SETTINGS_ENDPOINT
        )
        private val SWITCHES = listOf("delivery", "takeaway", "table_booking", "pre_order")
        private val TIMES = listOf("delivery_time", "takeaway_time")
    }

    private class Device(
        val code: String, val restaurantId: Int, val token: String, val key: String,
        val language: String, val printerSize: String, val noOfPrint: Int, val autoAccept: Int
    )

    private class Entry(val json: JSONObject, var status: String, var minutes: Int? = null) {
        val restaurantId get() = json.optInt("restaurant_id")
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String)

    private val lock = Any()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val devices = listOf(
        Device(DEVICE_CODE, RESTAURANT_ID, PRINTER_TOKEN, RESTAURANT_KEY, "en", "80mm", 1, 1),
        Device(DEVICE_CODE_GERMAN, RESTAURANT_ID_GERMAN, PRINTER_TOKEN_GERMAN, RESTAURANT_KEY_GERMAN, "de", "57mm", 2, 0)
    )
    // Numeric ids in numeric order ("999" before "1000")
    private val orders = TreeMap<String, Entry>(compareBy<String>({ it.length }, { it }))
    private val logs = mutableListOf<JSONObject>()
    private val settings = mutableMapOf<Int, JSONObject>()
    private var failuresLeft = 0
    private var version = BuildConfig.VERSION_NAME

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** The next N accept calls answer HTTP 500 and change nothing. */
    var acceptFailures: Int
        get() = synchronized(lock) { failuresLeft }
        set(value) = synchronized(lock) { failuresLeft = value }

    var latestVersion: String
        get() = synchronized(lock) { version }
        set(value) = synchronized(lock) { version = value }

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        seed(LocalDate.now())
    }

    fun start(): RestaurantStubServer { server.start(); return this }

    fun stop() { server.stop(0) }

    fun orderStatus(orderId: String): String? = synchronized(lock) { orders[orderId]?.status }

    fun acceptedMinutes(orderId: String): Int? = synchronized(lock) { orders[orderId]?.minutes }

    /** Adds [order] (with its "orderid") as a new pending order of the restaurant. */
    fun addOrder(restaurantId: Int, order: JSONObject) {
        val copy = JSONObject(order.toString()).put("restaurant_id", restaurantId)
        synchronized(lock) { orders[copy.getString("orderid")] = Entry(copy, "pending") }
    }

    fun logEntries(): List<JSONObject> = synchronized(lock) { logs.map { JSONObject(it.toString()) } }

    fun websiteSettings(restaurantId: Int): JSONObject =
        synchronized(lock) { JSONObject(settingsOf(restaurantId).toString()) }

    private fun settingsOf(restaurantId: Int) = settings.getOrPut(restaurantId) {
        JSONObject().put("delivery", 1).put("takeaway", 1).put("table_booking", 1).put("pre_order", 0)
            .put("delivery_time", 45).put("takeaway_time", 20)
    }

    // ---- HTTP ----

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val query = params(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) { route(exchange, query, body) }
        } catch (e: Exception) {
            text(500, "Server error")
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(exchange: HttpExchange, query: Map<String, String>, body: String): Reply {
        val path = exchange.requestURI.path
        return when {
            path == LOGIN_PATH -> login((params(body) + query)["device_code"].orEmpty().trim())
            path == LOG_PATH -> saveLog(body)
            path == VERSION_PATH -> json(JSONObject().put("status", 1).put("data", JSONObject()
                .put("version", version).put("apk_url", "$baseUrl/app-$version.apk")))
            path == "/app-$version.apk" ->
                Reply(200, "stub apk $version".toByteArray(), "application/vnd.android.package-archive")
            path.startsWith(API_PREFIX) ->
                restaurant(path.removePrefix(API_PREFIX), query, exchange.requestHeaders.getFirst("printer_token"))
            else -> text(404, "Not found")
        }
    }

    private fun login(code: String): Reply {
        if (code.isEmpty()) return fail("Device code is required")
        val d = devices.firstOrNull { it.code == code } ?: return fail("Invalid device code")
        val data = JSONObject().put("printer_token", d.token).put("api_url", baseUrl)
            .put("restaurant_id", d.restaurantId.toString()).put("restaurant_id_2", "").put("restaurant_id_3", "")
            .put("restaurant_key", d.key).put("language", d.language).put("printer_size", d.printerSize)
            .put("no_of_print", d.noOfPrint).put("auto_Accept", d.autoAccept)
        return json(JSONObject().put("status", 1).put("message", "Login successful").put("data", data))
    }

    private fun saveLog(body: String): Reply {
        val entry = try { JSONObject(body) } catch (e: Exception) { return fail("Invalid log entry") }
        logs.add(entry)
        return json(JSONObject().put("status", 1).put("message", "Saved"))
    }

    private fun restaurant(endpoint: String, q: Map<String, String>, headerToken: String?): Reply {
        val token = q["printer_token"] ?: headerToken
        val device = devices.firstOrNull { it.token == token && it.restaurantId.toString() == q["restaurant_id"] }
        if (device == null) {
            return if (endpoint in RESTAURANT_ENDPOINTS) fail("Invalid printer token") else text(404, "Not found")
        }
        val rid = device.restaurantId
        val order = q["order_id"]?.let { orders[it] }?.takeIf { it.restaurantId == rid }
        val pwdOk = q["pwd"] == device.key
        return when (endpoint) {
            ApiConfig.PENDING_ORDERS_ENDPOINT -> ok(JSONArray(
                orders.values.filter { it.restaurantId == rid && it.status == "pending" }.map { it.json }))
            ApiConfig.ORDER_DETAILS_ENDPOINT -> if (order == null) fail("Order not found") else ok(order.json)
            ApiConfig.ACCEPT_ORDER_ENDPOINT -> {
                if (failuresLeft > 0) { failuresLeft--; return text(500, "Server error") }
                val minutes = q["minutes"]?.trim()?.toIntOrNull()
                when {
                    order == null -> fail("Order not found")
                    order.status != "pending" -> fail("Order is not pending")
                    minutes == null || minutes <= 0 -> fail("Invalid minutes")
                    else -> { order.status = "accepted"; order.minutes = minutes; done("Order accepted") }
                }
            }
            ApiConfig.CANCEL_ORDER_ENDPOINT -> when {
                order == null -> fail("Order not found")
                order.status != "pending" -> fail("Order is not pending")
                else -> { order.status = "cancelled"; done("Order cancelled") }
            }
            ApiConfig.SALE_REPORT_ENDPOINT -> if (!pwdOk) fail("Wrong password") else saleReport(rid, q)
            ApiConfig.WEBSITE_SETTINGS_ENDPOINT -> if (!pwdOk) fail("Wrong password") else ok(settingsOf(rid))
            ApiConfig.SAVE_WEBSITE_SETTINGS_ENDPOINT -> if (!pwdOk) fail("Wrong password") else saveSettings(rid, q)
            else -> text(404, "Not found")
        }
    }

    private fun saleReport(rid: Int, q: Map<String, String>): Reply {
        val start = q["start_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val end = q["end_date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (start == null || end == null) return fail("Invalid date range")
        val inRange = orders.values.filter { e ->
            val day = runCatching { LocalDate.parse(e.json.optString("orderdate").take(10)) }.getOrNull()
            e.restaurantId == rid && e.json.optString("type") == "order" && day != null && day in start..end
        }
        val accepted = inRange.filter { it.status == "accepted" }.map { it.json }
        val cancelled = inRange.filter { it.status == "cancelled" }.map { it.json }
        fun sum(list: List<JSONObject>, field: String) =
            list.fold(BigDecimal.ZERO) { acc, o -> acc + (o.optString(field).toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        fun group(list: List<JSONObject>) =
            JSONObject().put("count", list.size).put("amount", money(sum(list, "ordertotalprice")))
        val payments = JSONObject()
        accepted.groupBy { it.optString("payment_type").lowercase() }.forEach { (k, v) -> payments.put(k, group(v)) }
        val data = JSONObject().put("start_date", start.toString()).put("end_date", end.toString())
            .put("delivery_type", JSONObject()
                .put("delivery", group(accepted.filter { it.optString("deliverytype") == "DELIVERY" }))
                .put("pickup", group(accepted.filter { it.optString("deliverytype") == "TAKEAWAY" })))
            .put("payment_methods", payments)
            .put("summary", JSONObject().put("total_orders", accepted.size.toString())
                .put("total_amount", money(sum(accepted, "ordersubtotal")))
                .put("total_tax_7", money(sum(accepted, "tax_value1")))
                .put("total_tax_19", money(sum(accepted, "tax_value2")))
                .put("total_delivery_charges", money(sum(accepted, "delivery_charged")))
                .put("total_discount", money(sum(accepted, "total_discount")))
                .put("total_extra_cost", money(sum(accepted, "extra_cost")))
                .put("grand_total", money(sum(accepted, "ordertotalprice"))))
            .put("cancelled_orders", group(cancelled))
        return ok(data)
    }

    private fun saveSettings(rid: Int, q: Map<String, String>): Reply {
        val changes = mutableMapOf<String, Int>()
        for (key in SWITCHES + TIMES) {
            val raw = q[key] ?: continue
            val value = raw.trim().toIntOrNull()
            val valid = when {
                value == null -> false
                key in SWITCHES -> value == 0 || value == 1
                else -> value > 0
            }
            if (!valid || value == null) return fail("Invalid value for $key")
            changes[key] = value
        }
        val current = settingsOf(rid)
        changes.forEach { (k, v) -> current.put(k, v) }
        return json(JSONObject().put("status", 0).put("message", "Settings saved").put("data", JSONObject(current.toString())))
    }

    // ---- answers ----

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun json(obj: JSONObject) = Reply(200, obj.toString().toByteArray(), "application/json; charset=utf-8")
    private fun text(code: Int, s: String) = Reply(code, s.toByteArray(), "text/plain; charset=utf-8")
    private fun fail(message: String) = json(JSONObject().put("status", 2).put("message", message))
    private fun done(message: String) = json(JSONObject().put("status", 0).put("message", message))
    private fun ok(data: Any) = json(JSONObject().put("status", 0).put("data", data))
    private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

    // ---- seed data ----

    private fun seed(today: LocalDate) {
        fun day(ago: Long) = today.minusDays(ago).toString()
        val pizza = item(1, "P01", "Pizza Margherita", "9.50", "12.00", "Size", "32 cm", "Well done",
            addon("Extra toppings", "C01", "Salami" to "1.00", "Extra cheese" to "1.50"))
        val cola = item(2, "D05", "Cola 0.33l", "2.50", "5.00")
        put("pending", order("5001", RESTAURANT_ID, "order", day(0), "12:05:00", "DELIVERY", "COD",
            "Anna Becker", listOf(pizza, cola), "17.00", "0.79", "0.80", delivery = "2.50", total = "19.50",
            instructions = "Ring twice"))
        put("pending", order("5002", RESTAURANT_ID, "order", day(0), "12:20:00", "TAKEAWAY", "STRIPE",
            "Ben Krause", listOf(item(1, "L02", "Lasagne", "11.00", "11.00")), "11.00", "0.72", "0.00",
            discount = "1.10", coupon = "WELCOME10", total = "9.90", qr = "https://pay.example/qr/5002"))
        put("pending", order("5003", RESTAURANT_ID, "booking", day(0), "12:30:00", "TAKEAWAY", "COD",
            "Clara Vogel", emptyList(), "0.00", "0.00", "0.00", total = "0.00").put("tablebooking", JSONObject()
            .put("guest_book_name", "Clara Vogel").put("guest_email_id", "clara@example.com")
            .put("guest_contact_no", "0151 2345678").put("guest_booking_date", day(0))
            .put("guest_booking_time", "19:30:00").put("guest_count", 4)
            .put("comment", "Window table, one child seat").put("isconfirmed", 0)))
        put("pending", JSONObject().put("orderid", "5004").put("restaurant_id", RESTAURANT_ID).put("type", 2)
            .put("invoice_no", "INV-5004").put("amount", "49.00").put("text", "Website hosting,Online ordering module")
            .put("bank_account", "DE00 1234 5678 9012 3456 78").put("payment_url_1", "https://pay.example/inv/5004")
            .put("payment_url_2", "https://pay.example/inv/5004/paypal").put("contact", "billing@example.com")
            .put("orderdate", "${day(0)} 09:00:00"))
        put("accepted", order("4001", RESTAURANT_ID, "order", day(1), "18:10:00", "DELIVERY", "COD",
            "Dirk Hahn", listOf(item(2, "S03", "Spaghetti Bolognese", "10.00", "20.00")), "20.00", "1.31", "0.00",
            delivery = "2.50", total = "22.50"), minutes = 30)
        put("accepted", order("4002", RESTAURANT_ID, "order", day(2), "13:00:00", "TAKEAWAY", "PAYPAL",
            "Eva Roth", listOf(item(1, "SA1", "Insalata mista", "7.00", "7.00"), item(2, "D02", "Water 0.5l", "2.50", "5.00")),
            "12.00", "0.46", "0.80", extra = "0.50", total = "12.50"), minutes = 20)
        put("cancelled", order("4003", RESTAURANT_ID, "order", day(2), "19:45:00", "DELIVERY", "COD",
            "Felix Wolf", listOf(item(1, "P04", "Pizza Salami", "7.40", "7.40")), "7.40", "0.48", "0.00",
            delivery = "2.50", total = "9.90"))
        put("pending", order("6001", RESTAURANT_ID_GERMAN, "order", day(0), "11:40:00", "TAKEAWAY", "COD",
            "Greta Lang", listOf(item(2, "W01", "Currywurst mit Pommes", "6.50", "13.00")), "13.00", "0.85", "0.00",
            total = "13.00"))
        put("pending", order("6002", RESTAURANT_ID_GERMAN, "booking", day(0), "10:15:00", "TAKEAWAY", "COD",
            "Hans Meier", emptyList(), "0.00", "0.00", "0.00", total = "0.00").put("tablebooking", JSONObject()
            .put("guest_book_name", "Hans Meier").put("guest_email_id", "hans@example.com")
            .put("guest_contact_no", "030 1234567").put("guest_booking_date", day(-1))
            .put("guest_booking_time", "18:00:00").put("guest_count", 2).put("comment", "")
            .put("isconfirmed", 0)))
    }

    private fun put(status: String, json: JSONObject, minutes: Int? = null) {
        orders[json.getString("orderid")] = Entry(json, status, minutes)
    }

    private fun order(
        id: String, rid: Int, type: String, date: String, time: String, deliveryType: String, payment: String,
        customer: String, cart: List<JSONObject>, subtotal: String, tax7: String, tax19: String,
        delivery: String = "0.00", discount: String = "0.00", coupon: String = "", extra: String = "0.00",
        total: String, qr: String = "", instructions: String = ""
    ): JSONObject = JSONObject().put("orderid", id).put("restaurant_id", rid).put("type", type)
        .put("customername", customer).put("customercellphone", "0170 555${id}")
        .put("customeremail", customer.lowercase().replace(' ', '.') + "@example.com")
        .put("deliveryarea", "Hauptstrasse 12").put("deliverycity", "Musterstadt").put("deliveryzip", "12345")
        .put("deliverytype", deliveryType).put("payment_type", payment).put("delivery_note_status", 0)
        .put("deliverytime", time.take(5)).put("deliverydate", date).put("orderdate", "$date $time")
        .put("instructions", instructions).put("cart", JSONArray(cart))
        .put("ordersubtotal", subtotal).put("tax_value1", tax7).put("tax_value2", tax19)
        .put("total_discount", discount).put("coupon_code", coupon).put("coupon_amt", discount)
        .put("delivery_charged", delivery).put("extra_cost", extra).put("ordertotalprice", total)
        .put("qr_code_url", qr)

    private fun item(
        qty: Int, code: String, name: String, unit: String, total: String, sizeName: String = "",
        sizeValue: String = "", note: String = "", vararg addons: JSONObject
    ): JSONObject = JSONObject().put("quantity", qty).put("menucode", code).put("menuname", name)
        .put("unit_price", unit).put("total_price", total).put("size_name", sizeName).put("size_value", sizeValue)
        .put("specialinstruction", note).put("addons", JSONArray(addons.toList()))

    private fun addon(name: String, code: String, vararg toppings: Pair<String, String>) =
        JSONObject().put("combo_name", name).put("combo_menu_code", code).put("topping",
            JSONArray(toppings.map { JSONObject().put("toppingname", it.first).put("toppingprice", it.second) }))
}

fun main(args: Array<String>) {
    val server = RestaurantStubServer(args.getOrNull(0)?.toIntOrNull() ?: 8089).start()
    println(server.baseUrl)
}
