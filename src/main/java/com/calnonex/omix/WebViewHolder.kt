/*
 * Keeps one BackgroundWebView alive across activities. It wraps the view's context in a
 * MutableContextWrapper, sets the base context to the current activity when attached, and switches
 * it to the application context when released without destroying. activityAttached records whether
 * an activity currently holds the view, and endCall uses it to either destroy everything or
 * navigate home.
 */
package com.calnonex.omix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

object WebViewHolder {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var webView: BackgroundWebView? = null

    /**
     * Volatile because WebAppBridge reads it from JavaScript-interface calls.
     */
    @Volatile
    var activityAttached: Boolean = false
        private set

    /**
     * The Boolean in the result is true only when a new view was created, so the caller can tell
     * it needs to load content.
     */
    fun get(activity: Activity): Pair<BackgroundWebView, Boolean> {
        activityAttached = true
        val existing = webView
        if (existing != null) {
            val wrapper = existing.context as? MutableContextWrapper
            wrapper?.setBaseContext(activity)
            return existing to false
        }

        val fresh = BackgroundWebView(MutableContextWrapper(activity))
        webView = fresh
        return fresh to true
    }

    fun release(app: Context, destroy: Boolean) {
        activityAttached = false
        val existing = webView ?: return
        (existing.parent as? ViewGroup)?.removeView(existing)

        if (destroy) {
            runCatching { existing.stopLoading() }
            runCatching { existing.removeAllViews() }
            runCatching { existing.destroy() }
            webView = null
        } else {
            // Keeping the view while pointing it at the application context drops its reference to
            // the departing activity.
            val wrapper = existing.context as? MutableContextWrapper
            wrapper?.setBaseContext(app.applicationContext)
        }
    }

    fun endCall(app: Context) {
        CallState.active = false
        CallState.video = false
        // Posted to the main looper, and activityAttached is read again when the task runs, not
        // when endCall is called.
        mainHandler.post {
            val existing = webView
            if (!activityAttached || existing == null) {
                release(app, destroy = true)
                app.stopService(Intent(app, AudioService::class.java))
            } else {
                existing.loadUrl(HOME_URL)
            }
        }
    }

    const val HOME_URL = "https://music-app.example/"
}
