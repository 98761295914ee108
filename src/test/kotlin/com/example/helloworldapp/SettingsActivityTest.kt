/*
 * Robolectric tests that drive the settings hub and the receipt settings screen through real
 * clicks, then check two things: the intents the activity started, read through its shadow, and
 * the "AppSettings" shared preferences. Values reach the screens only by seeding those preferences
 * before an activity is built, and the tests read back what a click wrote from the same file. Each
 * activity is built with setup(), so its layout and listeners exist before any click.
 */
package com.example.helloworldapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Same preference file the activities use. The tests write it to seed state and read it to see
     * what a click stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    @Test
    fun rowsOpenTheirScreensAndVersionShows() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = mapOf(
            R.id.btnSalesReport to SalesReportActivity::class.java,
            R.id.btnWebsiteSettings to WebsiteSettingsActivity::class.java,
            R.id.btnGeneralSettings to GeneralSettingsActivity::class.java,
            R.id.btnDeviceSettings to DeviceSettingsActivity::class.java,
            R.id.btnReceiptSettings to ReceiptSettingsActivity::class.java,
            R.id.btnUpdateApp to UpdateAppActivity::class.java
        )
        // nextStartedActivity removes the intent it returns from the shadow's queue. Each assert
        // therefore sees only the intent started by that row's click, so one extra start would
        // shift every later comparison.
        for ((row, screen) in rows) {
            activity.findViewById<View>(row).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // The label is taken as the row's second child (index 1), so this check depends on that
        // layout order.
        assertEquals("Receipt Settings", (activity.findViewById<android.view.ViewGroup>(R.id.btnReceiptSettings).getChildAt(1) as TextView).text)
        // Compared as a string with no prefix, so the screen must show the bare version name.
        assertEquals(BuildConfig.VERSION_NAME, activity.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        activity.findViewById<ImageButton>(R.id.btnBack).performClick()
        // isFinishing turns true once finish() has been called, so back must close the hub.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutClearsSessionKeepsLastDeviceAndOpensLogin() {
        // commit() writes synchronously before the activity is built. The theme and device id are
        // seeded so the test can tell which keys logout removes, moves or leaves.
        prefs.edit().putBoolean("is_logged_in", true).putString("printer_token", "t").putString("api_url", "u")
            .putString("restaurant_id", "11").putString("restaurant_key", "k").putString("device_id", "DEV-1")
            .putString("app_theme", "light").commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnLogout).performClick()

        assertFalse(prefs.getBoolean("is_logged_in", true))
        for (key in listOf("printer_token", "api_url", "restaurant_id", "restaurant_key", "device_id")) assertFalse(prefs.contains(key))
        // The device id is moved rather than dropped: "DEV-1" leaves device_id and reappears under
        // last_device_id.
        assertEquals("DEV-1", prefs.getString("last_device_id", null))
        // The theme is not part of the session, so it survives logout.
        assertEquals("light", prefs.getString("app_theme", null))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The bit test is nonzero only when FLAG_ACTIVITY_CLEAR_TASK is set, so login opens in a
        // cleared task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // nextStoppedService records stopService calls, which shows that logout stops the
        // notification service.
        assertEquals(OrderNotificationService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun receiptSettingsAreSavedAndShownAgain() {
        val hub = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.btnReceiptSettings).performClick()
        val intent = shadowOf(hub).nextStartedActivity
        // Reusing the hub's intent gives the screen whatever extras the hub attaches.
        val first = Robolectric.buildActivity(ReceiptSettingsActivity::class.java, intent).setup().get()
        for (id in listOf(R.id.radioNumberOfPrints2, R.id.radioFontSizeLarge, R.id.radioPaperSize57mm,
                R.id.switchOrderAcceptMode, R.id.switchQRCode, R.id.switchFontBold)) {
            // Radio clicks select their option, while switch clicks toggle from the state the
            // screen loaded.
            first.findViewById<View>(id).performClick()
        }
        // Each click is saved at once, with no save button: prints 2, font "Large" and paper
        // "57mm".
        assertEquals(2, prefs.getInt("no_of_print", 0))
        assertEquals("Large", prefs.getString("font_size", null))
        assertEquals("57mm", prefs.getString("printer_size", null))
        // The accept switch is stored inverted. After its click, auto_Accept holds 1, the label
        // reads "Manual", and on reopening the switch shows unchecked.
        assertEquals(1, prefs.getInt("auto_Accept", 0))
        assertTrue(prefs.getBoolean("qr_code_enabled", false))
        // Bold was on before the click: the click stores 0 and the reopened switch is off,
        // labelled "Unbold".
        assertEquals(0, prefs.getInt("bold", 1))
        assertEquals("Manual", first.findViewById<TextView>(R.id.tvOrderAcceptModeStatus).text)

        // A second instance built from the same intent can only learn these states from the
        // preferences, which proves they persist.
        val again = Robolectric.buildActivity(ReceiptSettingsActivity::class.java, intent).setup().get()
        for (id in listOf(R.id.radioNumberOfPrints2, R.id.radioFontSizeLarge, R.id.radioPaperSize57mm)) {
            assertTrue(again.findViewById<RadioButton>(id).isChecked)
        }
        assertFalse(again.findViewById<SwitchCompat>(R.id.switchOrderAcceptMode).isChecked)
        assertTrue(again.findViewById<SwitchCompat>(R.id.switchQRCode).isChecked)
        assertFalse(again.findViewById<SwitchCompat>(R.id.switchFontBold).isChecked)
        assertEquals("Unbold", again.findViewById<TextView>(R.id.tvFontBoldStatus).text)
    }
}
