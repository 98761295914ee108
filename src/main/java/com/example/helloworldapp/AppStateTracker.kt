package com.example.helloworldapp

/**
 * Verfolgt ob sich die App im Vordergrund oder Hintergrund befindet
 * basierend auf Activity-Lifecycle-Callbacks.
 */
object AppStateTracker {
    private var isAppInForeground = false
    private var activityCount = 0
    /**
     * Lifecycle callbacks and readers may run on different threads, so all state is guarded by
     * this lock.
     */
    private val lock = Any()

    /**
     * Gibt zurück ob die App im Vordergrund ist
     */
    fun isAppForeground(): Boolean {
        synchronized(lock) {
            return isAppInForeground
        }
    }

    /**
     * Wird aufgerufen wenn eine Activity in den Vordergrund kommt
     */
    fun onActivityStarted() {
        synchronized(lock) {
            // A counter is needed because the next activity starts before the previous one stops;
            // with two started, one stop keeps the app foreground.
            activityCount++
            isAppInForeground = true
        }
    }

    /**
     * Wird aufgerufen wenn eine Activity in den Hintergrund geht
     */
    fun onActivityStopped() {
        synchronized(lock) {
            activityCount--
            if (activityCount <= 0) {
                // Clamping to zero keeps an unmatched stop from pushing the count negative and
                // delaying the next foreground state.
                activityCount = 0
                isAppInForeground = false
            }
        }
    }
}
