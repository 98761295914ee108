/*
 * Shows the API URL, response code and response body passed in as intent extras, laid out as
 * labeled sections in one TextView, with a localized close button that finishes the screen.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Temporary page that shows the details of an API response passed in through the intent.
 */
class TempDebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_temp_debug)

        val tvResponse = findViewById<TextView>(R.id.tvResponse)
        val btnClose = findViewById<Button>(R.id.btnClose)

        // Get data from intent
        val responseData = intent.getStringExtra("response_data") ?: "No data received"
        // -1 is shown as the code when the caller passed no "response_code" extra.
        val responseCode = intent.getIntExtra("response_code", -1)
        // A missing URL leaves an empty line under the "API URL:" heading instead of failing.
        val apiUrl = intent.getStringExtra("api_url") ?: ""

        // Format display text
        val displayText = buildString {
            append("API URL:\n")
            append(apiUrl)
            append("\n\n")
            // For example, a 404 response gives "Response Code: 404" followed by a blank line
            // before the data section.
            append("Response Code: $responseCode\n\n")
            append("Response Data:\n")
            append(responseData)
            append("\n")
        }

        tvResponse.text = displayText

        // Localize close button
        btnClose.text = LanguageHelper.getString(this, "close", "Close")
        btnClose.setOnClickListener { finish() }
    }
}
