package com.example.helloworldapp

import android.content.Context

/**
 * Zentrale API-Konfiguration
 * Alle API-URLs und Timeouts an einem Ort.
 */
object ApiConfig {

    // API-URLs
    const val PRINTER_API_HOST = "https://printer-api.example"
    const val LOG_API_URL = "https://printer-api.example/savePrinterData.php"
    const val LOGIN_API_URL = "https://printer-api.example/printerLogin.php"
    const val VERSION_API_URL = "https://printer-api.example/appVersion.php"

    // Endpunkte der Restaurant-API, unter der beim Login gespeicherten "api_url" (+ "/Api")
    const val PENDING_ORDERS_ENDPOINT = "pendingOrders.php"
    const val ORDER_DETAILS_ENDPOINT = "orderDetails.php"
    const val ACCEPT_ORDER_ENDPOINT = "acceptOrder.php"
    const val CANCEL_ORDER_ENDPOINT = "cancelOrder.php"
    const val SALE_REPORT_ENDPOINT = "saleReport.php"
    const val WEBSITE_SETTINGS_ENDPOINT = "websiteSettings.php"
    const val SAVE_WEBSITE_SETTINGS_ENDPOINT = "saveWebsiteSettings.php"

    /**
     * The AppSettings value "printer_api_url", when set, stands in for [PRINTER_API_HOST] in a
     * printer API URL (so a run can reach a server on this machine); else the URL is unchanged.
     */
    fun printerApiUrl(context: Context, url: String): String {
        val host = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("printer_api_url", null)?.trim()?.trimEnd('/')
        return if (host.isNullOrEmpty()) url else host + url.removePrefix(PRINTER_API_HOST)
    }

    // Timeouts (in Millisekunden)
    const val ORDERS_API_CONNECT_TIMEOUT_MS = 60000  // 60 Sekunden
    /**
     * The list endpoint gets twice the detail timeout, so a slow order list is allowed more time
     * than a single order.
     */
    const val ORDERS_API_READ_TIMEOUT_MS = 60000     // 60 Sekunden
    const val ORDER_DETAIL_CONNECT_TIMEOUT_MS = 30000  // 30 Sekunden
    const val ORDER_DETAIL_READ_TIMEOUT_MS = 30000     // 30 Sekunden
    /**
     * Log calls fail fast after ten seconds each way.
     */
    const val LOG_API_CONNECT_TIMEOUT_MS = 10000  // 10 Sekunden
    const val LOG_API_READ_TIMEOUT_MS = 10000     // 10 Sekunden
}
