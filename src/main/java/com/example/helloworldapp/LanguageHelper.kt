package com.example.helloworldapp

import android.content.Context

/**
 * Liefert Texte in der gespeicherten Sprache (AppSettings "language": "en" oder "de").
 * Callers pass the English text as the default; German texts are looked up by key.
 */
object LanguageHelper {
    const val ENGLISH = "en"
    const val GERMAN = "de"
    private const val PREFS_NAME = "AppSettings"
    private const val KEY_LANGUAGE = "language"

    /**
     * Goes up each time the language changes; AppStateApplication recreates activities built
     * with an older generation when they resume.
     */
    @Volatile
    var changeGeneration = 0
        private set

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, ENGLISH) ?: ENGLISH

    fun isGerman(context: Context): Boolean = getLanguage(context) == GERMAN

    /** Saves the language; a real change raises [changeGeneration]. */
    fun setLanguage(context: Context, language: String) {
        if (getLanguage(context) == language) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANGUAGE, language).apply()
        changeGeneration++
    }

    fun getString(context: Context, key: String, default: String): String {
        if (!isGerman(context)) return default
        return GERMAN_TEXTS[key] ?: default
    }

    private val GERMAN_TEXTS = mapOf(
        "orders" to "Bestellungen"
    )
}
