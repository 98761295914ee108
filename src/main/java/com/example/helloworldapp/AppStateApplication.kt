/*
 * Sets up app-wide behaviour once per process: the saved theme is applied, a crash logger is
 * installed, and activity lifecycle callbacks keep each activity's night mode and language
 * current. On resume, an activity whose night mode or recorded language generation is stale is
 * recreated. Otherwise an update prompt may be shown. Start and stop events are forwarded to
 * AppStateTracker for foreground tracking.
 */
package com.example.helloworldapp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class AppStateApplication : Application() {
    
    /**
     * Holds the LanguageHelper.changeGeneration value each live activity was created or last
     * refreshed with. Entries are removed on destroy.
     */
    private val activityLanguageGeneration = mutableMapOf<Activity, Int>()
    
    override fun onCreate() {
        ThemeHelper.applySavedTheme(this)
        super.onCreate()

        // Globalen Crash-Handler installieren
        installCrashLogger()

        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is AppCompatActivity) {
                    ThemeHelper.applySavedThemeToActivity(activity)
                }
                activityLanguageGeneration[activity] = LanguageHelper.changeGeneration
            }

            override fun onActivityResumed(activity: Activity) {
                if (activity is AppCompatActivity) {
                    val desiredMode = ThemeHelper.getSavedNightMode(activity)
                    // The early return skips the language check and the update prompt. The
                    // recreated instance is checked again on its own resume.
                    if (activity.delegate.localNightMode != desiredMode) {
                        activity.delegate.localNightMode = desiredMode
                        scheduleRecreate(activity)
                        return
                    }
                }

                // Null for an activity that was never recorded, so it is neither recreated nor
                // shown a prompt. For example, if 2 is recorded and the generation is now 3, the
                // entry becomes 3 and a recreate is scheduled.
                val resumedGeneration = activityLanguageGeneration[activity]
                if (resumedGeneration != null) {
                    if (resumedGeneration < LanguageHelper.changeGeneration) {
                        activityLanguageGeneration[activity] = LanguageHelper.changeGeneration
                        scheduleRecreate(activity)
                    } else if (AppUpdateHelper.shouldOfferPromptOnResume(activity)) {
                        // Mögliches Update erst beim Wieder-Sichtbarwerden zeigen
                        AppUpdateHelper.showPromptIfReady(activity)
                    }
                }
            }
            
            override fun onActivityDestroyed(activity: Activity) {
                activityLanguageGeneration.remove(activity)
            }
            
            override fun onActivityStarted(activity: Activity) {
                AppStateTracker.onActivityStarted()
            }
            
            override fun onActivityStopped(activity: Activity) {
                AppStateTracker.onActivityStopped()
            }
            
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
    
    private fun scheduleRecreate(activity: Activity) {
        // Posting defers the recreate until after the current callback. The isFinishing and
        // isDestroyed checks cover an activity that closed in the meantime. A null window
        // schedules nothing.
        activity.window?.decorView?.post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.recreate()
            }
        }
    }

    private fun installCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Logging failures are swallowed so that the previous handler still receives every crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                PrinterLogHelper.logCrash(this, thread, throwable)
            } catch (_: Exception) {
                // Logger darf selbst niemals einen Crash-Handler-Aufruf ausloesen
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
