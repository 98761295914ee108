package com.example.helloworldapp

import kotlin.jvm.internal.Lambda

    /**
     * Only forwards to the optional callback; a null callback makes invoking this do nothing.
     */
    internal class AutoAcceptComplete2(private val onComplete: (() -> Unit)?) : Lambda<Unit>(0),
        () -> Unit {
        override fun invoke() {
            onComplete?.invoke()
        }
    }
