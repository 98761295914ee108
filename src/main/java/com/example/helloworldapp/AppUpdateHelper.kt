package com.example.helloworldapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import org.json.JSONObject

/**
 * App-Updates: fragt die Printer-API nach der neuesten Version, lädt eine neuere APK einmal nach
 * filesDir/updates (FileProvider-Pfad aus xml/file_paths) und bietet sie im Update-Dialog an.
 */
object AppUpdateHelper {

    private const val PREFS_NAME = "AppSettings"
    private const val KEY_NEXT_CHECK = "next_update_check_at"
    private const val KEY_DOWNLOADED_VERSION = "downloaded_update_version"
    private const val KEY_IGNORED_VERSION = "ignored_update_version"

    const val EXTRA_VERSION = "update_version"
    private const val FILE_PROVIDER_AUTHORITY = "com.example.helloworldapp.fileprovider"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    // Nächste automatische Prüfung zufällig 6 bis 12 Stunden nach der letzten
    private const val MIN_CHECK_DELAY_MS = 6 * 60 * 60 * 1000L
    private const val MAX_CHECK_DELAY_MS = 12 * 60 * 60 * 1000L

    private const val CONNECT_TIMEOUT_MS = 30000
    private const val READ_TIMEOUT_MS = 60000

    class VersionInfo(val version: String, val apkUrl: String)

    fun getCurrentVersion(context: Context): String = BuildConfig.VERSION_NAME

    /** The newest version the printer API offers; null when it cannot be reached or read. Blocks. */
    fun fetchLatestVersion(context: Context): VersionInfo? {
        return try {
            val connection = URL(ApiConfig.printerApiUrl(context, ApiConfig.VERSION_API_URL))
                .openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                if (connection.responseCode != 200) return null
                val json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                if (!ApiResponseHelper.isSuccessStatus(json.optInt("status", -1))) return null
                val data = json.optJSONObject("data") ?: return null
                val version = data.optString("version").trim()
                val apkUrl = data.optString("apk_url").trim()
                if (version.isEmpty() || apkUrl.isEmpty()) null else VersionInfo(version, apkUrl)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** True when [latest] is higher than [current], compared numerically part by part ("2.10" > "2.9"). */
    fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    fun apkFile(context: Context, version: String): File =
        File(File(context.filesDir, "updates"), "app-$version.apk")

    /**
     * Downloads the APK of [info] unless it is already there, reporting the percent done; throws on
     * failure. Blocks. A partial file is kept under another name, so it never counts as downloaded.
     */
    fun downloadApk(context: Context, info: VersionInfo, onProgress: (Int) -> Unit = {}): File {
        val file = apkFile(context, info.version)
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            val part = File(file.path + ".part")
            val connection = URL(info.apkUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
                val total = connection.contentLengthLong
                var loaded = 0L
                var lastPercent = -1
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            loaded += n
                            val percent = if (total > 0) (loaded * 100 / total).toInt() else -1
                            if (percent >= 0 && percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (!part.renameTo(file)) throw IOException("Could not save ${file.name}")
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_DOWNLOADED_VERSION, info.version).apply()
        onProgress(100)
        return file
    }

    /**
     * Automatic check: downloads a newer version once, on a background thread; [onDone] always
     * follows on the main thread, failures included.
     */
    fun checkAndDownloadIfNeeded(context: Context, onDone: () -> Unit) {
        val appContext = context.applicationContext
        Thread {
            try {
                val info = fetchLatestVersion(appContext)
                if (info != null && isNewer(info.version, getCurrentVersion(appContext))) {
                    downloadApk(appContext, info)
                }
            } catch (e: Exception) {
                PrinterLogHelper.logError(appContext, "AppUpdateHelper", "checkAndDownloadIfNeeded", e)
            } finally {
                Handler(Looper.getMainLooper()).post { onDone() }
            }
        }.start()
    }

    fun scheduleNextRandomCheck(context: Context) {
        val nextAt = System.currentTimeMillis() + Random.nextLong(MIN_CHECK_DELAY_MS, MAX_CHECK_DELAY_MS + 1)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(KEY_NEXT_CHECK, nextAt).apply()
    }

    /** Time left until the next check; 0 when it is due or none was scheduled. */
    fun millisUntilNextCheck(context: Context): Long {
        val nextAt = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_NEXT_CHECK, 0L)
        return maxOf(0L, nextAt - System.currentTimeMillis())
    }

    /** Opens the update prompt when a downloaded newer version waits, was not ignored, and the app is in front. */
    fun showPromptIfReady(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val version = prefs.getString(KEY_DOWNLOADED_VERSION, null) ?: return
        if (!isNewer(version, getCurrentVersion(context))) return
        if (version == prefs.getString(KEY_IGNORED_VERSION, null)) return
        if (!apkFile(context, version).exists()) return
        if (!AppStateTracker.isAppForeground()) return
        val intent = Intent(context, AppUpdatePromptActivity::class.java).putExtra(EXTRA_VERSION, version)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Not on the prompt itself, nor before login. */
    fun shouldOfferPromptOnResume(activity: Activity): Boolean =
        activity !is AppUpdatePromptActivity && activity !is LoginActivity

    fun ignoreVersion(context: Context, version: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_IGNORED_VERSION, version).apply()
    }

    /** Hands [apk] to the package installer (Update App screen and update prompt). */
    fun startInstall(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
