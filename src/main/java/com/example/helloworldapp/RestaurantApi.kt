package com.example.helloworldapp

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Aufrufe der Restaurant-API unter der beim Login gespeicherten "api_url", mit Printer-Token und
 * Restaurant-ID so, wie SalesReportActivity sie sendet (Query und Header, "/Api"-Suffix).
 * Calls block, so they run off the main thread.
 */
object RestaurantApi {

    class Response(val code: Int, val body: String) {
        /** The answer as JSON, or null when it is not 200 or not a JSON object. */
        fun json(): JSONObject? =
            if (code != 200) null else try { JSONObject(body.trim()) } catch (e: Exception) { null }

        /** [json] when its "status" means success; a missing status does not. */
        fun successJson(): JSONObject? =
            json()?.takeIf { ApiResponseHelper.isSuccessStatus(it.optInt("status", -1)) }
    }

    /** The endpoint's URL with token, restaurant id and [params]; null when not logged in. */
    fun url(context: Context, endpoint: String, params: Map<String, String> = emptyMap()): String? {
        val prefs = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        var baseUrl = (prefs.getString("api_url", "") ?: "").trim()
        val token = prefs.getString("printer_token", "") ?: ""
        if (baseUrl.isEmpty() || token.isEmpty()) return null
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.dropLast(1)
        val suffix = if (baseUrl.contains("/Api/")) "" else "/Api"
        val query = linkedMapOf(
            "printer_token" to token,
            "restaurant_id" to RestaurantIdHelper.getPrimaryRestaurantId(prefs).toString()
        )
        query.putAll(params)
        return "$baseUrl$suffix/$endpoint?" + query.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
    }

    /** Sends a GET to the endpoint; throws IOException when not logged in or unreachable. */
    fun get(
        context: Context,
        endpoint: String,
        params: Map<String, String> = emptyMap(),
        connectTimeoutMs: Int = ApiConfig.ORDER_DETAIL_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = ApiConfig.ORDER_DETAIL_READ_TIMEOUT_MS
    ): Response {
        val urlString = url(context, endpoint, params) ?: throw IOException("Not logged in")
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("printer_token", ApiHelper.getPrinterToken(context) ?: "")
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Response(code, body)
        } finally {
            connection.disconnect()
        }
    }
}
