package com.example.helloworldapp

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {

    const val PREF_THEME   = "app_theme"
    const val THEME_DARK   = "dark"
    const val THEME_LIGHT  = "light"

    /**
     * Sets the app-wide default night mode from the saved preference.
     */
    fun applySavedTheme(context: Context) {
        AppCompatDelegate.setDefaultNightMode(getSavedNightMode(context))
    }

    /** Returns AppCompatDelegate.MODE_NIGHT_YES or MODE_NIGHT_NO based on saved preference. */
    fun getSavedNightMode(context: Context): Int {
        // An unset or null value falls back to dark, so dark is the default.
        val theme = context
            .getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString(PREF_THEME, THEME_DARK) ?: THEME_DARK
        // Only the exact string "light" gives day mode; any other stored value is treated as dark.
        return if (theme == THEME_LIGHT)
            AppCompatDelegate.MODE_NIGHT_NO
        else
            AppCompatDelegate.MODE_NIGHT_YES
    }

    /** Returns true if the saved preference is dark mode. */
    fun isDarkTheme(context: Context): Boolean =
        getSavedNightMode(context) == AppCompatDelegate.MODE_NIGHT_YES

    /**
     * Saves the new theme choice, applies it to [activity] and recreates it
     * so that views already inflated pick up the new theme.
     */
    fun saveTheme(activity: AppCompatActivity, isDark: Boolean) {
        // apply() writes asynchronously, so the saved value may not yet be on disk when recreate
        // runs; reads in the same process still see it.
        activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_THEME, if (isDark) THEME_DARK else THEME_LIGHT)
            .apply()

        val mode = if (isDark)
            AppCompatDelegate.MODE_NIGHT_YES
        else
            AppCompatDelegate.MODE_NIGHT_NO

        // localNightMode affects only this activity, not the app-wide default set by
        // applySavedTheme.
        activity.delegate.localNightMode = mode
        // Recreate so already inflated views are rebuilt with the new mode.
        activity.recreate()
    }

    /** Apply the saved theme to the current [activity] without recreating it. */
    fun applySavedThemeToActivity(activity: AppCompatActivity) {
        activity.delegate.localNightMode = getSavedNightMode(activity)
    }
}
