/*
 * Adapts an optional callback into a function; invoking it runs the callback if non-null.
 */
package com.example.helloworldapp

    internal class AutoAcceptComplete(private val onComplete: (() -> Unit)?) : () -> Unit {
        override fun invoke() {
            onComplete?.invoke()
        }
    }
