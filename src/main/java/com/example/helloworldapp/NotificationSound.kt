package com.example.helloworldapp

import android.content.Context
import android.media.MediaPlayer

/**
 * Die fünf Benachrichtigungstöne (raw/sound1..sound5): General Settings wählt und speichert einen
 * (AppSettings "notification_sound", sound1 by default), the order service plays it.
 */
object NotificationSound {
    const val PREF_KEY = "notification_sound"
    val SOUNDS = listOf("sound1" to R.raw.sound1, "sound2" to R.raw.sound2, "sound3" to R.raw.sound3,
        "sound4" to R.raw.sound4, "sound5" to R.raw.sound5)

    /** Index in [SOUNDS] of the saved sound; an unknown or missing name gives sound1. */
    fun savedIndex(context: Context): Int {
        val name = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString(PREF_KEY, null)
        return SOUNDS.indexOfFirst { it.first == name }.coerceAtLeast(0)
    }

    /** Plays the sound at [index] once; the player frees itself when done. */
    fun play(context: Context, index: Int = savedIndex(context)): MediaPlayer? {
        val player = MediaPlayer.create(context, SOUNDS[index].second) ?: return null
        player.setOnCompletionListener { it.release() }
        player.start()
        return player
    }
}
