package com.example.helloworldapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper für API-Antwort-Verarbeitung
 * Zentralisiert gemeinsame Logik für JSON-Extraktion und Daten-Parsing
 */
object ApiResponseHelper {

    /**
     * Extrahiert Order-Daten aus einer API-Antwort
     * Unterstützt verschiedene JSON-Strukturen und Array-Formate
     */
    fun extractOrderData(jsonResponse: JSONObject): JSONObject? {
        // Neither key present means there is no order to extract, so null is returned at once.
        if (!jsonResponse.has("data") && !jsonResponse.has("order")) {
            return null
        }

        // Try "data" field first (could be object or array)
        if (jsonResponse.has("data")) {
            val dataValue = jsonResponse.get("data")
            when (dataValue) {
                is JSONObject -> return dataValue
                is JSONArray -> {
                    // An empty "data" array falls through to "order" instead of failing on index
                    // zero.
                    if (dataValue.length() > 0) {
                        return dataValue.getJSONObject(0)
                    }
                }
            }
        }

        // Fallback: try "order" field
        if (jsonResponse.has("order")) {
            // Throws JSONException if "order" exists but is not an object.
            return jsonResponse.getJSONObject("order")
        }

        // Reached when "data" is a scalar or empty array and no "order" key exists.
        return null
    }

    /**
     * Prüft ob der Status-Code Erfolg bedeutet
     * 0 oder 1 gelten als Erfolg
     */
    fun isSuccessStatus(status: Int): Boolean = status == 0 || status == 1
}
