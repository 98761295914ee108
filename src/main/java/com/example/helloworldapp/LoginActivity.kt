/*
 * Skips straight to MainActivity when the device is already logged in. Otherwise it posts the
 * trimmed device code, form-encoded, to the login endpoint on a background thread. The answer
 * takes one of three paths: an unusable answer opens a debug screen with the raw body, a success
 * status stores the session and opens the main screen, and any other status shows the server's
 * message. The button is disabled while the request runs, and every outcome re-enables it on the
 * UI thread.
 */
package com.example.helloworldapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Startbildschirm: Anmeldung mit dem Gerätecode bei der Printer-API. A logged-in device goes
 * straight to the new orders.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etDeviceCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // This check runs before setContentView, so a logged-in start never builds the layout and
        // the lateinit views stay unset on that path.
        if (ApiHelper.isLoggedIn(this)) {
            openMain()
            return
        }
        setContentView(R.layout.activity_login)

        etDeviceCode = findViewById(R.id.etDeviceCode)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)

        etDeviceCode.hint = LanguageHelper.getString(this, "device_code", "Device Code")
        // After a logout the last device code is offered again
        val prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // getString may return null by its signature, hence the second fallback.
        etDeviceCode.setText(prefs.getString("last_device_id", "") ?: "")
        btnLogin.text = LanguageHelper.getString(this, "login", "Login")
        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val deviceCode = etDeviceCode.text.toString().trim()
        if (deviceCode.isEmpty()) {
            Toast.makeText(this, LanguageHelper.getString(this, "please_enter_device_code", "Please enter the device code"), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops a second request from starting while one is running.
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false
        // The URL is built once here so the same value can be passed to the debug screen.
        val apiUrl = ApiConfig.printerApiUrl(this, ApiConfig.LOGIN_API_URL)

        Thread {
            try {
                val connection = URL(apiUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = ApiConfig.ORDER_DETAIL_CONNECT_TIMEOUT_MS
                connection.readTimeout = ApiConfig.ORDER_DETAIL_READ_TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use {
                    it.write("device_code=${URLEncoder.encode(deviceCode, "UTF-8")}".toByteArray())
                }
                val responseCode = connection.responseCode
                // Answers with status 400 or higher carry their body on errorStream. If that
                // stream is null, the body is empty.
                val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
                connection.disconnect()
                // Not 200 or not a JSON object: the answer cannot be used, so it is shown as it came
                val json = RestaurantApi.Response(responseCode, body).json()
                // Views may only be touched on the UI thread, so every result is handled inside
                // runOnUiThread.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    if (json == null) {
                        startActivity(Intent(this, TempDebugActivity::class.java)
                            .putExtra("response_data", body)
                            .putExtra("response_code", responseCode)
                            .putExtra("api_url", apiUrl))
                    } else if (ApiResponseHelper.isSuccessStatus(json.optInt("status", -1))) {
                        // A success without a data object still logs in, storing only the device
                        // id and the logged-in flag.
                        saveSession(deviceCode, json.optJSONObject("data") ?: JSONObject())
                        openMain()
                    } else {
                        Toast.makeText(this, json.optString("message").ifEmpty {
                            LanguageHelper.getString(this, "login_failed", "Login failed")
                        }, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Covers network, I/O and JSON errors; the exception message is appended to the
                // failure text.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    Toast.makeText(this, "${LanguageHelper.getString(this, "login_failed", "Login failed")}: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Stores what the answer gives among the keys that logout clears. */
    private fun saveSession(deviceCode: String, data: JSONObject) {
        // commit writes synchronously, so the session is on disk before openMain starts the next
        // screen.
        getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().apply {
            for (key in listOf("printer_token", "api_url", "restaurant_id", "restaurant_id_2", "restaurant_id_3",
                    "restaurant_key", "language", "printer_size")) {
                // Keys absent from data are left as they are. Values are stored as strings, so a
                // numeric restaurant_id of 12 becomes "12".
                if (data.has(key)) putString(key, data.optString(key))
            }
            for (key in listOf("no_of_print", "auto_Accept")) {
                // optInt turns a value that is not a number into 0.
                if (data.has(key)) putInt(key, data.optInt(key))
            }
            putString("device_id", deviceCode)
            putBoolean("is_logged_in", true)
        }.commit()
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen so that Back does not return to it.
        finish()
    }
}
