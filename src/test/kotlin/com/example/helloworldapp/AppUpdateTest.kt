/*
 * Runs AppUpdateHelper against the server from TestServer.startLoggedIn, which JUnit creates
 * afresh for each test through the field initializer and stops after it. The tests cover the
 * manual path in UpdateAppActivity and the automatic check that downloads in the background and
 * opens AppUpdatePromptActivity. They also cover the timing of the next automatic check and the
 * version comparison. The installed version reads as 2.0.0 throughout, so stub.latestVersion
 * decides whether an update exists.
 */
package com.example.helloworldapp

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = TestServer.startLoggedIn(app)

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps the roots it read once per JVM, but each Robolectric test has its own filesDir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() = stub.stop()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The installer must get a content URI from the app's FileProvider under updates/, named after
     * the version, with read permission granted so it can open the app's private file.
     */
    private fun assertInstallerFor(intent: Intent, version: String) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.example.helloworldapp.fileprovider/updates/app-$version.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateAppDownloadsNewerVersionAndStartsInstaller() {
        stub.latestVersion = "2.1.0"
        val activity = Robolectric.buildActivity(UpdateAppActivity::class.java).setup().get()
        assertEquals("Current version: 2.0.0", text(activity, R.id.tvCurrentVersion))
        awaitTrue { activity.findViewById<View>(R.id.layoutNewVersion).visibility == View.VISIBLE }
        assertEquals("Latest version: 2.1.0", text(activity, R.id.tvLatestVersion))

        activity.findViewById<View>(R.id.btnDownload).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps it the moment it
        // appears, and a second call would give null.
        awaitTrue { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertInstallerFor(started!!, "2.1.0")
        // The file holds exactly the body the server sent for 2.1.0.
        assertArrayEquals("stub apk 2.1.0".toByteArray(), File(app.filesDir, "updates/app-2.1.0.apk").readBytes())
        assertEquals("100%", text(activity, R.id.tvProgress))
    }

    @Test
    fun sameVersionSaysUpToDateAndFailedCheckSaysSo() {
        val upToDate = Robolectric.buildActivity(UpdateAppActivity::class.java).setup().get()
        awaitTrue { text(upToDate, R.id.tvLatestVersion).contains("up to date") }
        assertEquals("Latest version: 2.0.0\nThe app is up to date", text(upToDate, R.id.tvLatestVersion))
        assertEquals(View.GONE, upToDate.findViewById<View>(R.id.layoutNewVersion).visibility)

        // With the server stopped the fetch fails, and the screen reports a failed check rather
        // than an up-to-date app.
        stub.stop()
        val failed = Robolectric.buildActivity(UpdateAppActivity::class.java).setup().get()
        awaitTrue { text(failed, R.id.tvLatestVersion) == "Could not check for updates" }
        assertEquals(View.GONE, failed.findViewById<View>(R.id.layoutNewVersion).visibility)
    }

    @Test
    fun automaticCheckDownloadsAndPromptOpensOnResumeUntilIgnored() {
        stub.latestVersion = "2.1.0"
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        var done = false
        // Wie AutoUpdateCheckRunnable
        AppUpdateHelper.checkAndDownloadIfNeeded(app) {
            AppUpdateHelper.scheduleNextRandomCheck(app)
            AppUpdateHelper.showPromptIfReady(app)
            done = true
        }
        awaitTrue { done }
        assertArrayEquals("stub apk 2.1.0".toByteArray(), File(app.filesDir, "updates/app-2.1.0.apk").readBytes())
        // Started from the application context, so it needs FLAG_ACTIVITY_NEW_TASK.
        val fromService = shadowOf(app).nextStartedActivity
        assertEquals(AppUpdatePromptActivity::class.java.name, fromService.component!!.className)
        assertTrue(fromService.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A resumed activity opens the prompt again while the downloaded update has been neither
        // confirmed away nor ignored.
        controller.pause().resume()
        val promptIntent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AppUpdatePromptActivity::class.java.name, promptIntent.component!!.className)
        val prompt = Robolectric.buildActivity(AppUpdatePromptActivity::class.java, promptIntent).setup().get()
        assertEquals("Current version: 2.0.0\nNew version: 2.1.0", text(prompt, R.id.tvUpdateVersions))
        prompt.findViewById<View>(R.id.btnConfirmUpdate).performClick()
        assertInstallerFor(shadowOf(prompt).nextStartedActivity, "2.1.0")

        val again = Robolectric.buildActivity(AppUpdatePromptActivity::class.java, promptIntent).setup().get()
        again.findViewById<View>(R.id.btnIgnoreUpdate).performClick()
        assertTrue(again.isFinishing)
        // Overwriting the file shows whether the next check downloads again, and "kept" surviving
        // means the file for an ignored version is reused.
        val apk = File(app.filesDir, "updates/app-2.1.0.apk").apply { writeText("kept") }
        done = false
        AppUpdateHelper.checkAndDownloadIfNeeded(app) { AppUpdateHelper.showPromptIfReady(app); done = true }
        awaitTrue { done }
        assertEquals("kept", apk.readText()) // nicht noch einmal geladen
        // After Ignore, neither the background check nor a resumed activity opens the prompt for
        // 2.1.0.
        assertNull(shadowOf(app).nextStartedActivity)
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun nextCheckLiesInTheWindowAndIsZeroWhenDue() {
        val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        prefs.edit().clear().commit()
        assertEquals(0L, AppUpdateHelper.millisUntilNextCheck(app))
        AppUpdateHelper.scheduleNextRandomCheck(app)
        val left = AppUpdateHelper.millisUntilNextCheck(app)
        // The 1000 ms slack covers the time between scheduling and reading. A check set exactly 6
        // hours ahead and read 200 ms later leaves 6 h minus 200 ms, still inside.
        assertTrue(left in 6 * 3600_000L - 1000..12 * 3600_000L)
        prefs.edit().putLong("next_update_check_at", System.currentTimeMillis() - 1).commit()
        // A due time that has already passed reads as 0, not as a negative number.
        assertEquals(0L, AppUpdateHelper.millisUntilNextCheck(app))
    }

    @Test
    fun versionsCompareNumericallyByDotParts() {
        // 10 beats 9 numerically, although "10" sorts before "9" as text.
        assertTrue(AppUpdateHelper.isNewer("2.10.0", "2.9.1"))
        // These two cases expect a missing part to count like 0: 2.0.1 is newer than 2.0, but 2.0
        // is not newer than 2.0.0.
        assertTrue(AppUpdateHelper.isNewer("2.0.1", "2.0"))
        assertFalse(AppUpdateHelper.isNewer("2.0", "2.0.0"))
        assertFalse(AppUpdateHelper.isNewer("1.99.0", "2.0.0"))
    }
}
