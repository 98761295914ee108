package com.example.helloworldapp

import android.content.SharedPreferences

/**
 * Login stores up to three restaurant ids (AppSettings "restaurant_id", "restaurant_id_2",
 * "restaurant_id_3"); logout clears them all.
 */
object RestaurantIdHelper {
    private val KEYS = arrayOf("restaurant_id", "restaurant_id_2", "restaurant_id_3")

    /** The first id that is set and greater than zero, else 0 (not configured). */
    fun getPrimaryRestaurantId(prefs: SharedPreferences): Int {
        for (key in KEYS) {
            // Saved as text by login; a number saved elsewhere is read too.
            val id = when (val raw = prefs.all[key]) {
                is Int -> raw
                is Long -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 0
                else -> 0
            }
            if (id > 0) return id
        }
        return 0
    }
}
