/*
 * start drives the run in a fixed order. The RestaurantStubServer address goes into AppSettings
 * and PrinterStandIn is installed before the launcher activity is built, so both are in place for
 * the first screen. open turns each intent the last screen started into a running activity. show
 * lays the window out at a fixed 411 by 800 pixels, prints its visible texts through printTexts
 * and writes the PNG. The device code steps run only when start.device is set, and otherwise the
 * run ends after the login screen.
 */
package com.example.helloworldapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.RestaurantStubServer

/**
 * The app's start under Robolectric (the host), run by the README's start command, not by the
 * test suite: the server stand-in on 127.0.0.1, a bonded Bluetooth printer stand-in, then the
 * manifest's launcher activity. Each screen's texts are printed and a PNG of it is written under
 * target/start/. With -Dstart.device=<code> it logs in and goes on to the new orders, the
 * settings hub and the Printer Settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp-mdpi")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val stub = RestaurantStubServer(System.getProperty("start.port", "0").toInt()).start()
        println("Server stand-in: ${stub.baseUrl}")
        // commit writes synchronously, so the value is in place before the first activity reads
        // AppSettings.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .putString("printer_api_url", stub.baseUrl).commit()
        println("Bluetooth printer stand-in: ${PrinterStandIn.NAME} ${PrinterStandIn.install()}")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class is looked up by the name the manifest gives, so no screen class is
        // named here.
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        var screen: Activity = Robolectric.buildActivity(launcher, launch).setup().get()
        show(screen, "1-login")

        val device = System.getProperty("start.device")
        if (!device.isNullOrEmpty()) {
            screen.findViewById<EditText>(R.id.etDeviceCode).setText(device)
            screen.findViewById<Button>(R.id.btnLogin).performClick()
            // peekNextStartedActivity looks without taking the intent, so nextStartedActivity on
            // the next line still returns it.
            awaitTrue(15_000) { shadowOf(screen).peekNextStartedActivity() != null }
            screen = open(shadowOf(screen).nextStartedActivity)
            Thread.sleep(1500)
            awaitTrue { true }
            show(screen, "2-new-orders")
            screen.findViewById<View>(R.id.btnMenu).performClick()
            // Each nextStartedActivity call takes the intent off Robolectric's list, so it picks
            // up exactly the screen the last click started.
            screen = open(shadowOf(screen).nextStartedActivity)
            show(screen, "3-settings")
            screen.findViewById<View>(R.id.btnDeviceSettings).performClick()
            screen = open(shadowOf(screen).nextStartedActivity)
            show(screen, "4-printer-settings")
        }
        stub.stop()
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        // At mdpi, 411 by 800 pixels equals the 411dp by 800dp of the class's qualifiers, so the
        // layout matches the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(411, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 411, 800)
        println("== ${activity.javaClass.simpleName}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(411, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        // The path is relative to the working directory, and PNG output ignores the quality value
        // of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen: ${file.path}")
    }

    private fun printTexts(view: View) {
        // Returning before the recursion skips a hidden view's whole subtree. An empty text falls
        // back to the hint, line breaks become spaces, and blank results print nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }.toString().replace('\n', ' ')
            if (text.isNotBlank()) println("   ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
