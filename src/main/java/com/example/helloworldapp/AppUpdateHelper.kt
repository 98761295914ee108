package com.example.helloworldapp

import android.app.Activity
import android.content.Context

object AppUpdateHelper {
    fun getCurrentVersion(context: Context): String = BuildConfig.VERSION_NAME
    fun checkAndDownloadIfNeeded(context: Context, onDone: () -> Unit) { onDone() }
    fun scheduleNextRandomCheck(context: Context) {}
    fun millisUntilNextCheck(context: Context): Long = 0L
    fun showPromptIfReady(context: Context) {}
    fun shouldOfferPromptOnResume(activity: Activity): Boolean = false
}
