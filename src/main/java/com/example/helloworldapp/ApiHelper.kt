package com.example.helloworldapp

import android.content.Context

/**
 * Helper für API-Operationen (SharedPreferences-Zugriff).
 * Zentralisiert wiederkehrende Zugriffe auf Printer-Token und Device-ID.
 */
object ApiHelper {

    /**
     * All three getters read this one preferences file, so every writer of these keys must use the
     * same name.
     */
    private const val PREFS_NAME = "AppSettings"
    private const val KEY_PRINTER_TOKEN = "printer_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"

    /**
     * Gibt den Printer-Token aus den SharedPreferences zurück
     */
    fun getPrinterToken(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Null means no token has been stored yet, so callers must handle a missing token rather
        // than an empty one.
        return prefs.getString(KEY_PRINTER_TOKEN, null)
    }

    /**
     * Gibt die Device-ID aus den SharedPreferences zurück
     */
    fun getDeviceId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Null when no device ID has been saved.
        return prefs.getString(KEY_DEVICE_ID, null)
    }

    /**
     * Prüft ob der Benutzer eingeloggt ist
     */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key counts as logged out.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }
}
