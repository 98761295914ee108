package com.example.helloworldapp

import android.content.Context

object PrinterLogHelper {
    fun logError(context: Context, tag: String, method: String, e: Throwable, message: String? = null, extra: Map<String, String>? = null) {}
    fun logCrash(context: Context, thread: Thread, throwable: Throwable) {}
}
