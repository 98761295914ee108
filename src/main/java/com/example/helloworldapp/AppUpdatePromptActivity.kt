/*
 * Shows the version handed in by AppUpdateHelper next to the running version and lets the user
 * install that version's APK or ignore it. Either button closes the screen. The APK path is
 * rebuilt from the version string through apkFile, so this prompt relies on the file that was
 * downloaded under exactly that name.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Dialog offering a downloaded update (AppUpdateHelper.showPromptIfReady): Install hands the APK
 * to the package installer, Ignore remembers the version so it is not offered again.
 */
class AppUpdatePromptActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update_prompt)

        // Without a version there is no APK to name, so the screen closes before any view is
        // filled.
        val version = intent.getStringExtra(AppUpdateHelper.EXTRA_VERSION)
        if (version == null) {
            finish()
            return
        }

        findViewById<TextView>(R.id.tvUpdateTitle).text =
            LanguageHelper.getString(this, "update_available", "Update available")
        findViewById<TextView>(R.id.tvUpdateMessage).text = LanguageHelper.getString(
            this, "update_prompt_message", "A new version of the app has been downloaded. Install it now?"
        )
        findViewById<TextView>(R.id.tvUpdateVersions).text =
            LanguageHelper.getString(this, "current_version", "Current version") + ": " +
                AppUpdateHelper.getCurrentVersion(this) + "\n" +
                LanguageHelper.getString(this, "new_version", "New version") + ": " + version

        findViewById<Button>(R.id.btnConfirmUpdate).apply {
            text = LanguageHelper.getString(this@AppUpdatePromptActivity, "install", "Install")
            setOnClickListener {
                // showPromptIfReady checked that this file exists before it opened the screen.
                // finish runs right after the installer intent is handed over, not after the
                // installation.
                AppUpdateHelper.startInstall(
                    this@AppUpdatePromptActivity,
                    AppUpdateHelper.apkFile(this@AppUpdatePromptActivity, version)
                )
                finish()
            }
        }
        findViewById<Button>(R.id.btnIgnoreUpdate).apply {
            text = LanguageHelper.getString(this@AppUpdatePromptActivity, "ignore", "Ignore")
            setOnClickListener {
                // Only this one version is stored as ignored, and showPromptIfReady compares
                // against that single value, so a later, higher download is offered again.
                AppUpdateHelper.ignoreVersion(this@AppUpdatePromptActivity, version)
                finish()
            }
        }
    }
}
