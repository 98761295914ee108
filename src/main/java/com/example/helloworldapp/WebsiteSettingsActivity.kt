/*
 * Builds a map from the server's setting keys to the four switches and their status texts, fills
 * the labels, then loads the current values through call. call sends the stored password as "pwd"
 * with RestaurantApi.get on a background thread. Values from the server are applied under the
 * isSettingValues flag, so they never trigger a save. A user's switch change saves just that one
 * key and turns the switch back when the server refuses. The times and the password have their own
 * save buttons: times go to the server, and the password goes only into AppSettings, after which
 * the settings are loaded again with it.
 */
package com.example.helloworldapp

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import org.json.JSONObject

/**
 * Einstellungen der Restaurant-Website: the service switches and the estimated times live on the
 * server (loaded and saved with the restaurant password, AppSettings "restaurant_key"); the
 * password itself is kept in AppSettings.
 */
class WebsiteSettingsActivity : AppCompatActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the same four keys as statusTexts, and getValue below relies on that, throwing for any
     * other key.
     */
    private lateinit var switches: Map<String, SwitchCompat>
    private lateinit var statusTexts: Map<String, TextView>
    private lateinit var etDeliveryTime: EditText
    private lateinit var etTakeawayTime: EditText
    private lateinit var etRestaurantPassword: EditText

    /** True while values are set from code, so the switch listeners send nothing. */
    private var isSettingValues = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_website_settings)

        sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE)
        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }

        // Keys as the server names them
        switches = linkedMapOf(
            "delivery" to findViewById(R.id.switchDelivery),
            "takeaway" to findViewById(R.id.switchTakeaway),
            "table_booking" to findViewById(R.id.switchTableBooking),
            "pre_order" to findViewById(R.id.switchPreOrder)
        )
        statusTexts = mapOf(
            "delivery" to findViewById(R.id.tvDeliveryStatus),
            "takeaway" to findViewById(R.id.tvTakeawayStatus),
            "table_booking" to findViewById(R.id.tvTableBookingStatus),
            "pre_order" to findViewById(R.id.tvPreOrderStatus)
        )
        etDeliveryTime = findViewById(R.id.etDeliveryTime)
        etTakeawayTime = findViewById(R.id.etTakeawayTime)
        etRestaurantPassword = findViewById(R.id.etRestaurantPassword)

        findViewById<TextView>(R.id.tvServiceOptions).text = LanguageHelper.getString(this, "service_options", "Service Options")
        findViewById<TextView>(R.id.tvDeliveryLabel).text = LanguageHelper.getString(this, "delivery", "Delivery")
        findViewById<TextView>(R.id.tvTakeawayLabel).text = LanguageHelper.getString(this, "takeaway", "Takeaway")
        findViewById<TextView>(R.id.tvTableBookingLabel).text = LanguageHelper.getString(this, "table_booking", "Table Booking")
        findViewById<TextView>(R.id.tvPreOrderLabel).text = LanguageHelper.getString(this, "pre_order", "Pre-Order")
        findViewById<TextView>(R.id.tvEstimatedTimeSettings).text = LanguageHelper.getString(this, "estimated_time_settings", "Estimated Time Settings")
        findViewById<TextView>(R.id.tvEstimatedDeliveryTimeLabel).text = LanguageHelper.getString(this, "estimated_delivery_time", "Estimated Delivery Time (minutes)")
        findViewById<TextView>(R.id.tvEstimatedTakeawayTimeLabel).text = LanguageHelper.getString(this, "estimated_takeaway_time", "Estimated Takeaway Time (minutes)")
        findViewById<TextView>(R.id.tvRestaurantPasswordLabel).text = LanguageHelper.getString(this, "restaurant_password", "Restaurant Password")
        val saveText = LanguageHelper.getString(this, "save", "Save")

        // Status texts start from the layout's checked state, before the server's values arrive.
        for ((key, switch) in switches) {
            updateSwitchStatus(key, switch.isChecked)
            switch.setOnCheckedChangeListener { _, isChecked ->
                updateSwitchStatus(key, isChecked)
                // Example: the user turns delivery on, so delivery=1 is sent. If the server
                // refuses, setSwitch turns it off again with the flag set. This listener then
                // fires once more, shows Off and sends nothing.
                if (!isSettingValues) {
                    // A switch the server did not take goes back.
                    saveSettings(mapOf(key to if (isChecked) "1" else "0")) { saved ->
                        if (!saved) setSwitch(key, !isChecked)
                    }
                }
            }
        }

        findViewById<Button>(R.id.btnSaveDeliveryTime).apply {
            text = saveText
            setOnClickListener { saveTime("delivery_time", etDeliveryTime) }
        }
        findViewById<Button>(R.id.btnSaveTakeawayTime).apply {
            text = saveText
            setOnClickListener { saveTime("takeaway_time", etTakeawayTime) }
        }

        // Password hidden unless "show password" is checked
        etRestaurantPassword.setText(sharedPreferences.getString("restaurant_key", "") ?: "")
        etRestaurantPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        findViewById<CheckBox>(R.id.cbPasswordView).apply {
            text = LanguageHelper.getString(this@WebsiteSettingsActivity, "show_password", "Show password")
            setOnCheckedChangeListener { _, show ->
                etRestaurantPassword.transformationMethod = if (show) null else PasswordTransformationMethod.getInstance()
                // Keeps the cursor at the end of the text after the display mode changes.
                etRestaurantPassword.setSelection(etRestaurantPassword.text.length)
            }
        }
        findViewById<Button>(R.id.btnSaveRestaurantPassword).apply {
            text = saveText
            setOnClickListener { savePassword() }
        }

        // Runs after all listeners exist, and showSettings sets the flag, so the loaded values
        // send nothing back.
        loadSettings()
    }

    private fun loadSettings() {
        // Only a "data" object in a successful answer is shown, and a success without it changes
        // nothing.
        call(ApiConfig.WEBSITE_SETTINGS_ENDPOINT, emptyMap(), "failed_to_load_settings", "Failed to load settings") { json ->
            json.optJSONObject("data")?.let { showSettings(it) }
        }
    }

    private fun showSettings(data: JSONObject) {
        isSettingValues = true
        // Only keys the answer contains are touched, so a switch whose key is absent keeps its
        // state. A value of 1 means on, and anything else, such as 0 or 2, means off.
        for (key in switches.keys) {
            if (data.has(key)) setSwitch(key, data.optInt(key) == 1)
        }
        if (data.has("delivery_time")) etDeliveryTime.setText(data.optString("delivery_time"))
        if (data.has("takeaway_time")) etTakeawayTime.setText(data.optString("takeaway_time"))
        // Cleared only after all values are set, since setSwitch restores the flag it found rather
        // than clearing it.
        isSettingValues = false
    }

    private fun setSwitch(key: String, checked: Boolean) {
        // The previous value is restored, not false. Called from showSettings, the flag is already
        // true and must stay true for the rest of the loop. Called after a refused save, it was
        // false and goes back to false.
        val wasSetting = isSettingValues
        isSettingValues = true
        switches.getValue(key).isChecked = checked
        updateSwitchStatus(key, checked)
        isSettingValues = wasSetting
    }

    private fun saveTime(key: String, field: EditText) {
        // Only a whole number of minutes above zero is sent.
        val minutes = field.text.toString().trim().toIntOrNull()
        if (minutes == null || minutes <= 0) {
            toast(LanguageHelper.getString(this, "please_enter_valid_time", "Please enter a valid time in minutes"))
            return
        }
        saveSettings(mapOf(key to minutes.toString())) {}
    }

    private fun savePassword() {
        // The trimmed text is what gets stored and later sent as "pwd".
        val password = etRestaurantPassword.text.toString().trim()
        if (password.isEmpty()) {
            toast(LanguageHelper.getString(this, "please_enter_password", "Please enter the password"))
            return
        }
        // Stored before loadSettings runs, because call reads the password from AppSettings and
        // not from the field.
        sharedPreferences.edit { putString("restaurant_key", password) }
        toast(LanguageHelper.getString(this, "password_saved", "Password saved"))
        // Mit dem neuen Passwort die Werte des Restaurants laden
        loadSettings()
    }

    private fun saveSettings(values: Map<String, String>, onDone: (Boolean) -> Unit) {
        // onDone is passed through to call so the switch listener learns whether to turn back, and
        // the success toast is shown as well.
        call(ApiConfig.SAVE_WEBSITE_SETTINGS_ENDPOINT, values, "failed_to_save_settings", "Failed to save settings", onDone) {
            toast(LanguageHelper.getString(this, "settings_saved_successfully", "Settings saved successfully"))
        }
    }

    /**
     * Calls [endpoint] with the saved password off the main thread; a success runs [onSuccess], any
     * other answer shows the server's message (or the failure text) and changes nothing.
     */
    private fun call(
        endpoint: String,
        values: Map<String, String>,
        failKey: String,
        failText: String,
        onDone: (Boolean) -> Unit = {},
        onSuccess: (JSONObject) -> Unit
    ) {
        // With Map plus, a key in values replaces "pwd" if both use it. RestaurantApi.url adds
        // these after the printer token and restaurant id.
        val params = mapOf("pwd" to (sharedPreferences.getString("restaurant_key", "") ?: "")) + values
        val overlay = findViewById<View>(R.id.loadingOverlay)
        findViewById<TextView>(R.id.tvLoading).text = LanguageHelper.getString(this, "loading", "Loading...")
        overlay.visibility = View.VISIBLE
        Thread {
            val json = try {
                // json() gives null for any code other than 200 or for a body that is not a JSON
                // object. An exception, including the IOException when not logged in, is logged
                // and also ends as null.
                RestaurantApi.get(this, endpoint, params).json()
            } catch (e: Exception) {
                PrinterLogHelper.logError(this, "WebsiteSettingsActivity", endpoint, e)
                null
            }
            runOnUiThread {
                // After destruction neither callback runs, so a refused switch is not turned back.
                if (isDestroyed) return@runOnUiThread
                overlay.visibility = View.GONE
                // A missing status is read as -1 and handed to ApiResponseHelper.isSuccessStatus.
                val ok = json != null && ApiResponseHelper.isSuccessStatus(json.optInt("status", -1))
                if (ok) {
                    onSuccess(json!!)
                } else {
                    // With no JSON, or no "message", the localized failure text is shown instead.
                    val message = json?.optString("message", "").orEmpty()
                    toast(message.ifEmpty { LanguageHelper.getString(this, failKey, failText) })
                }
                // Runs for success and failure alike, after the success callback or the error
                // toast.
                onDone(ok)
            }
        }.start()
    }

    private fun updateSwitchStatus(key: String, isChecked: Boolean) {
        val status = statusTexts.getValue(key)
        status.text = if (isChecked) LanguageHelper.getString(this, "on", "On") else LanguageHelper.getString(this, "off", "Off")
        status.setTextColor(resources.getColor(if (isChecked) R.color.status_active else R.color.status_inactive, theme))
        // Thumb und Track in einer Farbe, wie in den Belegeinstellungen
        val color = if (isChecked) ContextCompat.getColor(this, R.color.icon_tint) else resources.getColor(R.color.gray, theme)
        switches.getValue(key).thumbTintList = ColorStateList.valueOf(color)
        switches.getValue(key).trackTintList = ColorStateList.valueOf(color)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
