/*
 * Periodic update check tied to the service. Each run checks and downloads, then schedules the
 * next random check and shows any prompt that is ready.
 */
package com.example.helloworldapp

    internal class AutoUpdateCheckRunnable(private val service: OrderNotificationService) : Runnable {
        override fun run() {
            if (!service.isRunning) return
            AppUpdateHelper.checkAndDownloadIfNeeded(service.applicationContext) {
                AppUpdateHelper.scheduleNextRandomCheck(service.applicationContext)
                AppUpdateHelper.showPromptIfReady(service.applicationContext)
                // This is checked again because the service may stop while the download callback
                // is pending. Posting this same runnable again keeps the loop going.
                if (service.isRunning) {
                    service.handler.postDelayed(this, AppUpdateHelper.millisUntilNextCheck(service.applicationContext))
                }
            }
        }
    }
