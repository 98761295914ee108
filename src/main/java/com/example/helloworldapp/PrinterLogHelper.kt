package com.example.helloworldapp

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sendet Fehler- und Absturzberichte an die Printer-API (ApiConfig.LOG_API_URL), mit Printer-Token
 * und Device-ID aus ApiHelper. A failed send is swallowed: logging must never break the app.
 */
object PrinterLogHelper {

    /** Sends an error entry from a background thread; returns at once. */
    fun logError(
        context: Context,
        tag: String,
        method: String,
        e: Throwable,
        details: String? = null,
        extra: Map<String, String>? = null
    ) {
        val entry = buildEntry(context, "error", tag, method, e, details, extra)
        Thread { send(context, entry) }.start()
    }

    /**
     * Sends a crash entry and waits for it (at most the LOG timeouts), since the process dies
     * right after the crash handler returns.
     */
    fun logCrash(context: Context, thread: Thread, throwable: Throwable) {
        val entry = buildEntry(context, "crash", "AppStateApplication", "uncaughtException", throwable,
            "thread: ${thread.name}", null)
        val sender = Thread { send(context, entry) }
        sender.start()
        sender.join((ApiConfig.LOG_API_CONNECT_TIMEOUT_MS + ApiConfig.LOG_API_READ_TIMEOUT_MS).toLong())
    }

    private fun buildEntry(
        context: Context,
        type: String,
        tag: String,
        method: String,
        e: Throwable,
        details: String?,
        extra: Map<String, String>?
    ): JSONObject {
        val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        return JSONObject()
            .put("type", type)
            .put("tag", tag)
            .put("method", method)
            .put("message", e.message ?: e.javaClass.name)
            .put("stack", stack)
            .put("details", details ?: "")
            .put("extra", JSONObject(extra ?: emptyMap<String, String>()))
            .put("printer_token", ApiHelper.getPrinterToken(context) ?: "")
            .put("device_id", ApiHelper.getDeviceId(context) ?: "")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("android_version", Build.VERSION.RELEASE ?: "")
    }

    private fun send(context: Context, entry: JSONObject) {
        try {
            val url = URL(ApiConfig.printerApiUrl(context, ApiConfig.LOG_API_URL))
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = ApiConfig.LOG_API_CONNECT_TIMEOUT_MS
                connection.readTimeout = ApiConfig.LOG_API_READ_TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(entry.toString().toByteArray(Charsets.UTF_8)) }
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            // Kein Logging des Loggers
        }
    }
}
