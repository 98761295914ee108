/*
 * Lists the bonded Bluetooth devices as radio buttons each time the screen resumes, and stores the
 * chosen device's address. It also keeps the receipt line height in a spinner backed by a parallel
 * list of floats. Each radio button carries its device address in its tag, and savePrinter reads
 * that tag back. Spinner positions index lineHeightOptions directly, so the adapter's labels and
 * that list must keep the same length and order. Both values are saved to the AppSettings
 * preferences.
 */
package com.example.helloworldapp

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit

/**
 * Printer settings: choose one of the bonded Bluetooth devices as the printer
 * (AppSettings "selected_printer_address"), print a test page, and save the receipt line height.
 */
class DeviceSettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var radioGroupSelectPrinter: RadioGroup
    private lateinit var tvNoPrinterAvailable: TextView
    private lateinit var spinnerLineHeight: Spinner
    /**
     * Float values behind the spinner entries, position for position; the save button reads the
     * selected position out of this list.
     */
    private lateinit var lineHeightOptions: List<Float>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_device_settings)

        sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE)
        radioGroupSelectPrinter = findViewById(R.id.radioGroupSelectPrinter)
        tvNoPrinterAvailable = findViewById(R.id.tvNoPrinterAvailable)
        spinnerLineHeight = findViewById(R.id.spinnerLineHeight)

        findViewById<TextView>(R.id.tvSelectPrinterLabel).text = LanguageHelper.getString(this, "select_printer", "Select Printer")
        findViewById<TextView>(R.id.tvLineHeightLabel).text = LanguageHelper.getString(this, "line_height", "Line Height")

        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnSavePrinter).apply {
            text = LanguageHelper.getString(this@DeviceSettingsActivity, "save", "Save")
            setOnClickListener { savePrinter() }
        }
        findViewById<Button>(R.id.btnTestPrint).apply {
            text = LanguageHelper.getString(this@DeviceSettingsActivity, "test_print", "Test Print")
            setOnClickListener { PrinterHelper.printTestMessage(this@DeviceSettingsActivity) }
        }

        // Line height: whole values between PrinterHelper's bounds, the saved one selected
        val saved = PrinterHelper.getSavedLineHeight(this)
        lineHeightOptions = PrinterHelper.buildLineHeightOptions(saved)
        val adapter = ArrayAdapter(this, R.layout.spinner_item_light, lineHeightOptions.map { PrinterHelper.formatLineHeight(it) })
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_light)
        spinnerLineHeight.adapter = adapter
        // The saved value is matched by its formatted text rather than by float equality, so two
        // floats that format the same count as equal. When nothing matches, indexOfFirst gives -1
        // and coerceAtLeast falls back to the first entry.
        spinnerLineHeight.setSelection(lineHeightOptions.indexOfFirst {
            PrinterHelper.formatLineHeight(it) == PrinterHelper.formatLineHeight(saved)
        }.coerceAtLeast(0))

        findViewById<Button>(R.id.btnSaveLineHeight).apply {
            text = LanguageHelper.getString(this@DeviceSettingsActivity, "save", "Save")
            setOnClickListener {
                // Stores the raw float under line_height, not the label shown in the spinner.
                sharedPreferences.edit { putFloat("line_height", lineHeightOptions[spinnerLineHeight.selectedItemPosition]) }
                Toast.makeText(this@DeviceSettingsActivity, LanguageHelper.getString(this@DeviceSettingsActivity, "line_height_saved", "Line height saved"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Reloaded on every return, e.g. after pairing a printer or turning Bluetooth on
    override fun onResume() {
        super.onResume()
        loadPrinters()
    }

    private fun loadPrinters() {
        // Old buttons are dropped first, because this runs on every resume and would otherwise
        // stack duplicates.
        radioGroupSelectPrinter.removeAllViews()
        val adapter = PrinterHelper.getBluetoothAdapter(this)
        // A missing adapter and Bluetooth switched off both lead to the same message, and the
        // group stays empty.
        if (adapter == null || !adapter.isEnabled) {
            showNoPrinter(LanguageHelper.getString(this, "bluetooth_not_enabled", "Bluetooth is not enabled"))
            return
        }
        try {
            // Reading bondedDevices without the Bluetooth permission throws SecurityException,
            // which the catch below turns into a toast. A null set is treated like an empty one.
            val devices = adapter.bondedDevices.orEmpty()
            if (devices.isEmpty()) {
                showNoPrinter(LanguageHelper.getString(this, "no_paired_printers", "No paired printers found. Pair the printer in the Bluetooth settings."))
                return
            }
            tvNoPrinterAvailable.visibility = View.GONE
            // The empty default never equals a real address, so without a saved printer no button
            // is checked.
            val savedAddress = sharedPreferences.getString("selected_printer_address", "")
            for (device in devices) {
                val radioButton = RadioButton(this).apply {
                    // A generated id is needed because RadioGroup.check and checkedRadioButtonId
                    // work with view ids.
                    id = View.generateViewId()
                    // savePrinter stores this tag. The text shows the name, or the address twice
                    // when the device has no name.
                    tag = device.address
                    text = "${device.name ?: device.address}\n${device.address}"
                    setTextColor(ContextCompat.getColorStateList(this@DeviceSettingsActivity, R.color.radio_text))
                    setBackgroundResource(R.drawable.radio_button_custom)
                    // Without the radio circle, the custom background is the only sign of which
                    // device is selected.
                    buttonDrawable = null
                    setPadding(24, 16, 24, 16)
                }
                radioGroupSelectPrinter.addView(radioButton, RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 })
                // The button is checked after it is added, so the group can find it by its id.
                if (device.address == savedAddress) radioGroupSelectPrinter.check(radioButton.id)
            }
        } catch (e: SecurityException) {
            Toast.makeText(this, LanguageHelper.getString(this, "bluetooth_permission_denied", "Bluetooth permission denied. Please grant Bluetooth permissions in settings."), Toast.LENGTH_LONG).show()
        }
    }

    private fun showNoPrinter(message: String) {
        tvNoPrinterAvailable.text = message
        tvNoPrinterAvailable.visibility = View.VISIBLE
    }

    private fun savePrinter() {
        // When nothing is checked, the id is -1 and findViewById returns null, which the check
        // below handles.
        val checked = radioGroupSelectPrinter.findViewById<RadioButton>(radioGroupSelectPrinter.checkedRadioButtonId)
        if (checked == null) {
            Toast.makeText(this, LanguageHelper.getString(this, "please_select_printer", "Please select a printer"), Toast.LENGTH_SHORT).show()
            return
        }
        // The tag is always the String address set in loadPrinters.
        sharedPreferences.edit { putString("selected_printer_address", checked.tag as String) }
        Toast.makeText(this, LanguageHelper.getString(this, "printer_saved", "Printer saved"), Toast.LENGTH_SHORT).show()
    }
}
