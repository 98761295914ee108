/*
 * Checks GeneralSettingsActivity: switching app language and theme, and picking, playing and
 * saving a notification sound. A language or theme change replaces activity instances. The tests
 * therefore keep the ActivityControllers, call get() again after idle(), and use assertNotSame
 * against the earlier instance to prove a rebuild. Screens opened before a language change pick it
 * up only after a pause and resume, which the tests drive by hand. Saved choices are read back
 * from the "AppSettings" preferences.
 */
package com.example.helloworldapp

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GeneralSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * Runs everything queued on the main looper; the checks after each click depend on it to see
     * the rebuilt activity and the stored value.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun germanRebuildsThisAndOpenScreensAndBackToEnglish() {
        // The past orders screen and the settings hub are opened before the change, so the test
        // can see how screens that are already running follow it.
        val pastOrders = Robolectric.buildActivity(PastOrdersActivity::class.java).setup()
        val hub = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val hubBefore = hub.get()
        val screen = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup()
        val before = screen.get()
        assertTrue(before.findViewById<RadioButton>(R.id.radioEnglish).isChecked)
        // The generation is read first so the check below is relative to it, whatever earlier
        // tests in the same process left behind.
        val generation = LanguageHelper.changeGeneration

        before.findViewById<RadioButton>(R.id.radioGerman).performClick()
        idle()
        assertEquals(LanguageHelper.GERMAN, prefs.getString("language", null))
        assertEquals(generation + 1, LanguageHelper.changeGeneration)
        // The same controller now holds a different instance, so the screen was rebuilt, and the
        // rebuilt screen shows German checked.
        assertNotSame(before, screen.get())
        assertTrue(screen.get().findViewById<RadioButton>(R.id.radioGerman).isChecked)
        // Only after a pause and resume are the hub rebuilt and the past orders buttons in German,
        // as the checks below require.
        hub.pause().resume(); pastOrders.pause().resume(); idle()
        assertNotSame(hubBefore, hub.get())
        assertEquals("Bestellungen", pastOrders.get().findViewById<Button>(R.id.btnOrders).text.toString())
        assertEquals("Vergangene Bestellungen", pastOrders.get().findViewById<Button>(R.id.btnPastOrders).text.toString())
        // The general settings entry in the hub is a layout whose second child is its label
        // TextView.
        assertEquals("Allgemeine Einstellungen",
            (hub.get().findViewById<android.view.ViewGroup>(R.id.btnGeneralSettings).getChildAt(1) as android.widget.TextView).text)
        assertEquals("App-Sprache", screen.get().findViewById<android.widget.TextView>(R.id.tvApplicationLanguageLabel).text)
        assertEquals("Deutsch", screen.get().findViewById<RadioButton>(R.id.radioGerman).text)

        // Switching back stores English in the same key, and past orders shows English again after
        // another pause and resume.
        screen.get().findViewById<RadioButton>(R.id.radioEnglish).performClick()
        idle()
        assertEquals(LanguageHelper.ENGLISH, prefs.getString("language", null))
        pastOrders.pause().resume(); idle()
        assertEquals("Orders", pastOrders.get().findViewById<Button>(R.id.btnOrders).text.toString())
    }

    @Test
    fun lightThemeAndBackRecreateWithTheSavedNightMode() {
        val screen = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup()
        val dark = screen.get()
        // With no theme saved, the screen opens with dark checked, which this test takes as its
        // starting point.
        assertTrue(dark.findViewById<RadioButton>(R.id.radioThemeDark).isChecked)

        dark.findViewById<RadioButton>(R.id.radioThemeLight).performClick()
        idle()
        assertEquals("light", prefs.getString("app_theme", null))
        val light = screen.get()
        assertNotSame(dark, light)
        // The rebuilt activity carries the saved choice as its local night mode: MODE_NIGHT_NO for
        // "light" and, below, MODE_NIGHT_YES for "dark".
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, light.delegate.localNightMode)
        assertTrue(light.findViewById<RadioButton>(R.id.radioThemeLight).isChecked)

        light.findViewById<RadioButton>(R.id.radioThemeDark).performClick()
        idle()
        assertEquals("dark", prefs.getString("app_theme", null))
        assertNotSame(light, screen.get())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, screen.get().delegate.localNightMode)
    }

    @Test
    fun chosenSoundPlaysAndIsSaved() {
        // The provider returns media info for every source, so the shadow player can load
        // whichever sound resource is asked for.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val played = mutableListOf<ShadowMediaPlayer>()
        // The shadow of each created player is recorded, so the test can check which raw resource
        // was played.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> played.add(shadow) }
        val activity = Robolectric.buildActivity(GeneralSettingsActivity::class.java).setup().get()
        val select = activity.findViewById<Button>(R.id.btnSelectSound)
        assertEquals("Sound 1", select.text.toString())

        select.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the third row (index 2) of the dialog list; position and id are both passed as 2.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        idle()
        assertEquals("Sound 3", select.text.toString())
        activity.findViewById<Button>(R.id.btnPlaySound).performClick()
        // Exactly one player was created, for R.raw.sound3, so picking a sound in the dialog
        // created none and only the play button did.
        assertEquals(listOf(R.raw.sound3), played.map { it.sourceResId })

        activity.findViewById<Button>(R.id.btnSaveNotificationSound).performClick()
        // The stored value is the key "sound3", not the button label "Sound 3".
        assertEquals("sound3", prefs.getString(NotificationSound.PREF_KEY, null))
        assertEquals("Notification sound saved", ShadowToast.getTextOfLatestToast())
    }
}
