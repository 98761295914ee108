/*
 * Drives LoginActivity against a RestaurantStubServer that is started for each test and stopped
 * after it. The init block writes the stub's base URL to "printer_api_url" before any activity is
 * built, so login and log requests reach the stub. Tests type a code and click login, then use
 * awaitTrue because the reply arrives later. They then check the stored session, the next started
 * activity, toasts, and the log entries the stub has collected.
 */
package com.example.helloworldapp

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.RestaurantStubServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    private val stub = RestaurantStubServer().start()

    init { prefs.edit().putString("printer_api_url", stub.baseUrl).commit() }

    @After
    fun stop() = stub.stop()

    /**
     * Enters the code and clicks right after setup; nothing here waits for the reply.
     */
    private fun loginWith(code: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etDeviceCode).setText(code)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun knownCodeStoresTheSessionAndOpensNewOrders() {
        // Spaces around the code are trimmed before sending; the stored device id is the bare
        // code.
        val activity = loginWith(" ${RestaurantStubServer.DEVICE_CODE} ")
        awaitTrue { activity.isFinishing }
        assertTrue(ApiHelper.isLoggedIn(app))
        assertEquals(RestaurantStubServer.PRINTER_TOKEN, ApiHelper.getPrinterToken(app))
        assertEquals(RestaurantStubServer.DEVICE_CODE, ApiHelper.getDeviceId(app))
        assertEquals(stub.baseUrl, prefs.getString("api_url", null))
        assertEquals(RestaurantStubServer.RESTAURANT_ID, RestaurantIdHelper.getPrimaryRestaurantId(prefs))
        assertEquals(RestaurantStubServer.RESTAURANT_KEY, prefs.getString("restaurant_key", null))
        // Login also stores printer size and auto-accept; the default of -1 shows the key was
        // written.
        assertEquals("80mm", prefs.getString("printer_size", null))
        assertEquals(1, prefs.getInt("auto_Accept", -1))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A logged-in device skips the login screen
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No waiting is needed here, since the session check happens during setup.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongOrEmptyCodeIsRefused() {
        val activity = loginWith("NOPE")
        // The toast only appears after the reply, so the test waits for any toast before reading
        // it.
        awaitTrue { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid device code", ShadowToast.getTextOfLatestToast())
        assertFalse(ApiHelper.isLoggedIn(app))
        // After a refusal the button is enabled again and the progress bar hidden, so the user can
        // retry.
        assertTrue(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        // An empty code is refused on the spot, with nothing sent
        prefs.edit().putString("printer_api_url", "http://127.0.0.1:1").commit()
        // The URL set just above points at a port with nothing listening, so a request would have
        // ended in a connection error; the prompt toast shows the blank code was refused before
        // that.
        val empty = loginWith("  ")
        assertEquals("Please enter the device code", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, empty.findViewById<View>(R.id.progressBar).visibility)
        assertNull(shadowOf(empty).nextStartedActivity)
    }

    @Test
    fun unusableAnswerOpensTheDebugPage() {
        // With "/moved" appended the stub answers 404 "Not found"; login then opens
        // TempDebugActivity with the code, body and full URL, and stores no session.
        prefs.edit().putString("printer_api_url", "${stub.baseUrl}/moved").commit()
        val activity = loginWith(RestaurantStubServer.DEVICE_CODE)
        awaitTrue { shadowOf(activity).peekNextStartedActivity() != null }
        val debug = shadowOf(activity).nextStartedActivity
        assertEquals(TempDebugActivity::class.java.name, debug.component!!.className)
        assertEquals(404, debug.getIntExtra("response_code", 0))
        assertEquals("Not found", debug.getStringExtra("response_data"))
        // printerLogin.php is appended to the configured base URL.
        assertEquals("${stub.baseUrl}/moved/printerLogin.php", debug.getStringExtra("api_url"))
        assertFalse(ApiHelper.isLoggedIn(app))
    }

    @Test
    fun afterLogoutTheLastDeviceCodeIsOffered() {
        val login = loginWith(RestaurantStubServer.DEVICE_CODE)
        awaitTrue { login.isFinishing }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The intent logout starts is used to build the next login screen, which is filled with
        // the last device code and stays open.
        settings.findViewById<View>(R.id.btnLogout).performClick()
        val next = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals(RestaurantStubServer.DEVICE_CODE, next.findViewById<EditText>(R.id.etDeviceCode).text.toString())
        assertFalse(next.isFinishing)
    }

    @Test
    fun errorsReachTheLogWithTokenAndDevice() {
        // Only the session that startLoggedIn stores is used; its server is stopped at once, logs
        // go to this stub, and api_url points at a closed port.
        TestServer.startLoggedIn(app).stop()
        prefs.edit().putString("printer_api_url", stub.baseUrl).putString("api_url", "http://127.0.0.1:1").commit()
        val report = Robolectric.buildActivity(SalesReportActivity::class.java).setup().get()
        // The report request fails to connect, and its error entry reaches the stub with tag,
        // method, token, device id and a stack naming ConnectException.
        report.findViewById<Button>(R.id.btnGenerateReport).performClick()
        awaitTrue { stub.logEntries().isNotEmpty() }
        val entry = stub.logEntries().single()
        assertEquals("SalesReportActivity", entry.getString("tag"))
        assertEquals("generateReport", entry.getString("method"))
        assertEquals(RestaurantStubServer.PRINTER_TOKEN, entry.getString("printer_token"))
        assertEquals(RestaurantStubServer.DEVICE_CODE, entry.getString("device_id"))
        assertTrue(entry.getString("stack").contains("ConnectException"))

        // The crash handler sends its entry before it returns (the process dies next)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = stub.logEntries().last()
        assertEquals("crash", crash.getString("type"))
        assertEquals("boom", crash.getString("message"))
    }
}
