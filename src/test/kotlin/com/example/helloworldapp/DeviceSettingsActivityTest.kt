/*
 * Drives DeviceSettingsActivity under Robolectric against the shared "AppSettings" preferences. It
 * covers choosing and saving a printer, a test print, the messages shown when no printer is
 * listed, and the line-height spinner. Each test first calls PrinterStandIn.install() or writes
 * preferences, then opens the screen with open(). Preference writes use commit(), so they are
 * stored before the activity is built.
 */
package com.example.helloworldapp

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsActivityTest {
    /**
     * The same preference file the screen saves into; values written here must be in place before
     * open() so the screen sees them while it is set up.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

    /**
     * setup() runs the activity through create, start and resume, so the radio group and spinner
     * are already filled when get() returns.
     */
    private fun open() = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()

    @Test
    fun choosePrinterSaveAndTestPrint() {
        val address = PrinterStandIn.install()
        val activity = open()
        // The first child of the group is the printer made known by install(); its label is the
        // name and address on two lines.
        val printer = activity.findViewById<RadioGroup>(R.id.radioGroupSelectPrinter).getChildAt(0) as RadioButton
        assertEquals("${PrinterStandIn.NAME}\n$address", printer.text.toString())
        printer.performClick()
        activity.findViewById<Button>(R.id.btnSavePrinter).performClick()
        // Saving stores the address of the checked printer, not its label text.
        assertEquals(address, prefs.getString("selected_printer_address", null))

        // The capture is taken after saving and right before the click, so it records only the
        // test print.
        val capture = PrinterStandIn.capture()
        activity.findViewById<Button>(R.id.btnTestPrint).performClick()
        // single() fails unless exactly one receipt arrived; 69 is the width in bytes this test
        // expects for it.
        assertEquals(69, capture.awaitReceipts().single().widthBytes)
        PrinterStandIn.awaitToast("Test message printed successfully")
    }

    @Test
    fun savedPrinterCheckedAndSaveWithoutChoiceStoresNothing() {
        PrinterStandIn.install()
        // Nothing is checked on a fresh screen, so saving only shows the prompt and leaves the key
        // absent, which is what contains() checks.
        open().findViewById<Button>(R.id.btnSavePrinter).performClick()
        assertEquals("Please select a printer", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("selected_printer_address"))

        // A second screen opened with the address already stored shows that the saved address is
        // matched back to its row and checked at load.
        prefs.edit().putString("selected_printer_address", PrinterStandIn.ADDRESS).commit()
        val group = open().findViewById<RadioGroup>(R.id.radioGroupSelectPrinter)
        assertTrue((group.getChildAt(0) as RadioButton).isChecked)
    }

    @Test
    fun noPrinterMessages() {
        // Both empty cases are covered: Bluetooth off, and Bluetooth on with no bonded device;
        // each pass installs afresh before opening a new screen.
        for ((enabled, message) in listOf(false to "Bluetooth is not enabled",
                true to "No paired printers found. Pair the printer in the Bluetooth settings.")) {
            PrinterStandIn.install(enabled = enabled, bonded = false)
            val activity = open()
            val tv = activity.findViewById<TextView>(R.id.tvNoPrinterAvailable)
            assertEquals(View.VISIBLE, tv.visibility)
            assertEquals(message, tv.text.toString())
            // No radio buttons are added in either case, so the message is all that is shown.
            assertEquals(0, activity.findViewById<RadioGroup>(R.id.radioGroupSelectPrinter).childCount)
        }
    }

    @Test
    fun lineHeightSpinnerShowsSavedAndSaves() {
        // 52 lies inside the offered range, so the spinner starts on its own label "52".
        prefs.edit().putFloat("line_height", 52f).commit()
        val activity = open()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerLineHeight)
        assertEquals("52", spinner.selectedItem)
        spinner.setSelection(9) // 46..60 -> "55"
        activity.findViewById<Button>(R.id.btnSaveLineHeight).performClick()
        // The chosen option is written back as a Float, so it is read here with getFloat.
        assertEquals(55f, prefs.getFloat("line_height", 0f))
    }
}
