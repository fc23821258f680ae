package com.calnonex.omix

/**
 * The page's call state: written from the JavaScript bridge thread, read on the main thread.
 */
object CallState {
    @Volatile
    var active: Boolean = false

    @Volatile
    var video: Boolean = false
}
