/*
 * The newest version is fetched on a background thread when the screen opens, and
 * showLatestVersion decides on the main thread whether the download section appears. The download
 * button gets a click handler only for a version that AppUpdateHelper.isNewer ranks above the
 * installed one. The download runs on another thread and posts each percent to the progress bar
 * and text. On success it hands the file to AppUpdateHelper.startInstall, and a failure restores
 * the button so the download can be tried again. The result and failure steps check that the
 * activity is not finishing or destroyed before touching it.
 */
package com.example.helloworldapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the installed and the newest version (checked on open); a newer one can be downloaded with
 * progress and is then handed to the package installer.
 */
class UpdateAppActivity : AppCompatActivity() {

    /**
     * Bound in onCreate before checkLatestVersion starts its thread, so the posted result can
     * reach them.
     */
    private lateinit var tvLatestVersion: TextView
    private lateinit var layoutNewVersion: LinearLayout
    private lateinit var btnDownload: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_update_app)

        findViewById<ImageButton>(R.id.btnHeaderBack).setOnClickListener { finish() }
        tvLatestVersion = findViewById(R.id.tvLatestVersion)
        layoutNewVersion = findViewById(R.id.layoutNewVersion)
        btnDownload = findViewById(R.id.btnDownload)
        progressBar = findViewById(R.id.progressBar)
        tvProgress = findViewById(R.id.tvProgress)

        findViewById<TextView>(R.id.tvCurrentVersion).text =
            LanguageHelper.getString(this, "current_version", "Current version") + ": " +
                AppUpdateHelper.getCurrentVersion(this)
        findViewById<TextView>(R.id.tvNewVersionLabel).text =
            LanguageHelper.getString(this, "new_version_available", "A new version is available")
        btnDownload.text = LanguageHelper.getString(this, "download", "Download")
        tvLatestVersion.text = LanguageHelper.getString(this, "checking_for_updates", "Checking for updates…")

        // This runs on every onCreate, so a recreated screen checks again.
        checkLatestVersion()
    }

    private fun checkLatestVersion() {
        Thread {
            val info = AppUpdateHelper.fetchLatestVersion(this)
            runOnUiThread {
                // The check may finish after the user has left, and the views of a closing
                // activity are then left alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                showLatestVersion(info)
            }
        }.start()
    }

    private fun showLatestVersion(info: AppUpdateHelper.VersionInfo?) {
        // A null result means the check failed, and the download section stays hidden.
        if (info == null) {
            tvLatestVersion.text =
                LanguageHelper.getString(this, "update_check_failed", "Could not check for updates")
            return
        }
        val latestText = LanguageHelper.getString(this, "latest_version", "Latest version") + ": " + info.version
        if (AppUpdateHelper.isNewer(info.version, AppUpdateHelper.getCurrentVersion(this))) {
            tvLatestVersion.text = latestText
            layoutNewVersion.visibility = View.VISIBLE
            // The handler is set only here, so the button does nothing until a newer version is
            // known.
            btnDownload.setOnClickListener { download(info) }
        } else {
            tvLatestVersion.text = latestText + "\n" +
                LanguageHelper.getString(this, "app_up_to_date", "The app is up to date")
        }
    }

    private fun download(info: AppUpdateHelper.VersionInfo) {
        // Disabled so that repeated taps cannot start a second download thread.
        btnDownload.isEnabled = false
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        tvProgress.text = "0%"
        tvProgress.visibility = View.VISIBLE
        Thread {
            try {
                val apk = AppUpdateHelper.downloadApk(this, info) { percent ->
                    runOnUiThread {
                        progressBar.progress = percent
                        tvProgress.text = "$percent%"
                    }
                }
                runOnUiThread {
                    // The installer is started only if the screen is still open.
                    if (!isFinishing && !isDestroyed) AppUpdateHelper.startInstall(this, apk)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // Re-enabling the button and hiding the progress views lets the user start
                    // again from zero.
                    btnDownload.isEnabled = true
                    progressBar.visibility = View.GONE
                    tvProgress.visibility = View.GONE
                    Toast.makeText(
                        this,
                        LanguageHelper.getString(this, "download_failed", "Download failed"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }
}
