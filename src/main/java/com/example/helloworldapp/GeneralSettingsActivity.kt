/*
 * Keeps three settings on one screen. Language and theme are written as soon as their radio button
 * changes, and the screen is then rebuilt. The notification sound is held in selectedSound, can be
 * played on demand, and is stored only by its Save button. selectedSound is an index into
 * NotificationSound.SOUNDS. It is carried across rebuilds through the instance state and turned
 * into the entry's key only when saved.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

/**
 * Sprache, Theme und Benachrichtigungston. Language and theme are saved as soon as they are
 * picked; the sound is chosen, tried and then saved with its own button.
 */
class GeneralSettingsActivity : AppCompatActivity() {

    private lateinit var btnSelectSound: Button

    /** Index in [NotificationSound.SOUNDS] of the chosen, not yet saved sound. */
    private var selectedSound = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_general_settings)

        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tvApplicationLanguageLabel).text = LanguageHelper.getString(this, "application_language", "Application Language")
        findViewById<TextView>(R.id.tvAppThemeLabel).text = LanguageHelper.getString(this, "app_theme", "App Theme")
        findViewById<TextView>(R.id.tvNotificationSoundLabel).text = LanguageHelper.getString(this, "notification_sound", "Notification Sound")
        findViewById<RadioButton>(R.id.radioEnglish).text = LanguageHelper.getString(this, "english", "English")
        findViewById<RadioButton>(R.id.radioGerman).text = LanguageHelper.getString(this, "german", "German")
        findViewById<RadioButton>(R.id.radioThemeDark).text = LanguageHelper.getString(this, "dark", "Dark")
        findViewById<RadioButton>(R.id.radioThemeLight).text = LanguageHelper.getString(this, "light", "Light")

        // Current settings are checked before the listeners are set, so opening saves nothing.
        val radioGroupLanguage = findViewById<RadioGroup>(R.id.radioGroupLanguage)
        radioGroupLanguage.check(if (LanguageHelper.isGerman(this)) R.id.radioGerman else R.id.radioEnglish)
        radioGroupLanguage.setOnCheckedChangeListener { _, checkedId ->
            val language = if (checkedId == R.id.radioGerman) LanguageHelper.GERMAN else LanguageHelper.ENGLISH
            // Comparing with the stored language avoids writing the setting and recreating the
            // screen when the language is already the current one.
            if (language != LanguageHelper.getLanguage(this)) {
                LanguageHelper.setLanguage(this, language)
                // Diese Seite sofort neu aufbauen; other open screens follow on resume
                // (AppStateApplication).
                recreate()
            }
        }

        val radioGroupTheme = findViewById<RadioGroup>(R.id.radioGroupTheme)
        radioGroupTheme.check(if (ThemeHelper.isDarkTheme(this)) R.id.radioThemeDark else R.id.radioThemeLight)
        radioGroupTheme.setOnCheckedChangeListener { _, checkedId ->
            val isDark = checkedId == R.id.radioThemeDark
            // saveTheme recreates this screen.
            if (isDark != ThemeHelper.isDarkTheme(this)) ThemeHelper.saveTheme(this, isDark)
        }

        // A choice not yet saved survives a recreate (language or theme change).
        selectedSound = savedInstanceState?.getInt(STATE_SELECTED_SOUND) ?: NotificationSound.savedIndex(this)
        btnSelectSound = findViewById(R.id.btnSelectSound)
        updateSoundButton()
        btnSelectSound.setOnClickListener { showSoundChooser() }

        findViewById<Button>(R.id.btnPlaySound).apply {
            text = LanguageHelper.getString(this@GeneralSettingsActivity, "play", "Play")
            // Plays the chosen index even when it is not saved yet, so a sound can be tried before
            // it is kept.
            setOnClickListener { NotificationSound.play(this@GeneralSettingsActivity, selectedSound) }
        }

        findViewById<Button>(R.id.btnSaveNotificationSound).apply {
            text = LanguageHelper.getString(this@GeneralSettingsActivity, "save", "Save")
            setOnClickListener {
                getSharedPreferences("AppSettings", MODE_PRIVATE).edit {
                    // Saves the first element of the pair at the chosen index, not the index
                    // number itself.
                    putString(NotificationSound.PREF_KEY, NotificationSound.SOUNDS[selectedSound].first)
                }
                Toast.makeText(
                    this@GeneralSettingsActivity,
                    LanguageHelper.getString(this@GeneralSettingsActivity, "notification_sound_saved", "Notification sound saved"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate; without it, a recreate would reset the button to the saved sound
        // and lose the unsaved pick.
        outState.putInt(STATE_SELECTED_SOUND, selectedSound)
    }

    /**
     * Names are built from the index and counted from one, so index 2 shows as "Sound 3".
     */
    private fun soundName(index: Int) = "${LanguageHelper.getString(this, "sound", "Sound")} ${index + 1}"

    private fun updateSoundButton() {
        btnSelectSound.text = soundName(selectedSound)
    }

    private fun showSoundChooser() {
        // There is one name per entry in SOUNDS, so a position in the chooser equals the index
        // kept in selectedSound.
        val names = NotificationSound.SOUNDS.indices.map { soundName(it) }.toTypedArray()
        // The list preselects the current index. A tap takes the new index and closes the dialog
        // at once, while Cancel leaves the choice as it was.
        AlertDialog.Builder(this)
            .setTitle(LanguageHelper.getString(this, "select_sound", "Select Sound"))
            .setSingleChoiceItems(names, selectedSound) { dialog, which ->
                selectedSound = which
                // A pick only changes the field and the button text; nothing is stored until Save.
                updateSoundButton()
                dialog.dismiss()
            }
            .setNegativeButton(LanguageHelper.getString(this, "cancel", "Cancel"), null)
            .show()
    }

    private companion object {
        const val STATE_SELECTED_SOUND = "selected_sound"
    }
}
