/*
 * Builds the settings menu, where each row is a ViewGroup whose second child gets a localized
 * label from LanguageHelper, with an English fallback, and a click opens another screen. The
 * logout row stops the order notification service, clears session and configuration keys from the
 * "AppSettings" preferences while keeping the device ID as "last_device_id", and then restarts at
 * LoginActivity in a fresh task. The version line at the bottom comes from AppUpdateHelper.
 */
package com.example.helloworldapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any click listener is attached, so logout() can always read it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_settings)

        // Same file and mode that ThemeHelper uses, so keys written elsewhere under "AppSettings"
        // share this store.
        sharedPreferences = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

        // Back button
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        // Sales Report
        findViewById<ViewGroup>(R.id.btnSalesReport).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "sales_report", "Sales Report")
            // Each row sets its label first, and the cast throws if the child at index 1 is
            // missing or is not a TextView, so row layouts must keep the label at that index.
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, SalesReportActivity::class.java))
            }
        }

        findViewById<ViewGroup>(R.id.btnWebsiteSettings).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "website_settings", "Website Settings")
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, WebsiteSettingsActivity::class.java))
            }
        }

        // General Settings
        findViewById<ViewGroup>(R.id.btnGeneralSettings).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "general_settings", "General Settings")
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, GeneralSettingsActivity::class.java))
            }
        }

        // Device Settings (Printer)
        findViewById<ViewGroup>(R.id.btnDeviceSettings).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "device_settings", "Printer Settings")
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, DeviceSettingsActivity::class.java))
            }
        }

        // Receipt Settings
        findViewById<ViewGroup>(R.id.btnReceiptSettings).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "receipt_settings", "Receipt Settings")
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, ReceiptSettingsActivity::class.java))
            }
        }

        // Update App
        findViewById<ViewGroup>(R.id.btnUpdateApp).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "update_app", "Update App")
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, UpdateAppActivity::class.java))
            }
        }

        // Logout
        findViewById<ViewGroup>(R.id.btnLogout).apply {
            (getChildAt(1) as TextView).text =
                LanguageHelper.getString(this@SettingsActivity, "logout", "Logout")
            // Unlike the other rows, this one runs local cleanup instead of opening another
            // activity.
            setOnClickListener { logout() }
        }

        // App version
        findViewById<TextView>(R.id.tvAppVersion).text =
            AppUpdateHelper.getCurrentVersion(this)
    }

    private fun logout() {
        // Stop the order notification background service on logout
        val stopIntent = Intent(this, OrderNotificationService::class.java)
        // The stop action goes on the same intent passed to stopService.
        stopIntent.action = OrderNotificationService.ACTION_STOP_SERVICE
        stopService(stopIntent)

        // The null and missing cases both collapse to "", which is treated below as "no device ID
        // to keep".
        val currentDeviceId = sharedPreferences.getString("device_id", "") ?: ""
        // All edits go into one editor and are written asynchronously by apply(), and keys not
        // listed here, such as the saved theme, survive logout.
        sharedPreferences.edit().apply {
            putBoolean("is_logged_in", false)
            remove("printer_token")
            remove("api_url")
            remove("restaurant_id")
            remove("restaurant_id_2")
            remove("restaurant_id_3")
            remove("language")
            remove("printer_size")
            remove("no_of_print")
            remove("auto_Accept")
            remove("restaurant_key")
            // Save last known device ID before clearing current one
            if (currentDeviceId.isNotEmpty()) {
                // Written only when a device ID existed, so logging out twice in a row keeps the
                // earlier last_device_id instead of erasing it.
                putString("last_device_id", currentDeviceId)
            }
            // Removed after it was copied, because currentDeviceId was read before this editor was
            // opened.
            remove("device_id")
            apply()
        }
        Toast.makeText(
            this,
            LanguageHelper.getString(this, "logged_out_successfully", "Logged out successfully"),
            Toast.LENGTH_SHORT
        ).show()
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops every activity in the current task, so Back from the
            // login screen cannot return into the logged-out settings.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }
}
