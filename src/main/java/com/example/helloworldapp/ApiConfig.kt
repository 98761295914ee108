package com.example.helloworldapp

/**
 * Zentrale API-Konfiguration
 * Alle API-URLs und Timeouts an einem Ort.
 */
object ApiConfig {

    // API-URLs
    const val LOG_API_URL = "https://printer-api.example/savePrinterData.php"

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
