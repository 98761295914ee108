/*
 * Checks that SettingsActivity is recreated on resume only when the saved theme or the app
 * language has changed. With no theme saved, it starts in night mode and survives a pause and
 * resume as the same instance. Saving "light" yields a new instance in day mode, and switching to
 * German yields yet another.
 */
package com.example.helloworldapp

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStateApplicationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedLightThemeOrNewLanguageRecreatesOnResume() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val first = controller.get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, first.delegate.localNightMode)
        controller.pause().resume()
        // Idling runs whatever the resume posted to the main looper, so any recreation has
        // happened before the instances are compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(first, controller.get())

        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("app_theme", "light").commit()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        val second = controller.get()
        assertNotSame(first, second)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, second.delegate.localNightMode)

        LanguageHelper.setLanguage(app, LanguageHelper.GERMAN)
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(second, controller.get())
    }
}
