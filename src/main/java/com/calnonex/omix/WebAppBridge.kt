/*
 * Exposes methods that page JavaScript calls to pass playback metadata, call state and
 * push-registration requests to native code. For playback, the first update that reports playing
 * starts AudioService with the metadata, and every later update is sent as a broadcast restricted
 * to this package. Call state is written to CallState and pushed to AudioService; when a call ends
 * with no activity attached, WebViewHolder.endCall tears everything down.
 */
package com.calnonex.omix

import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.JavascriptInterface

class WebAppBridge(private val app: Context) {
    /**
     * Null means no state is known; it is also reset to null after a failed service start so that
     * the next playing update tries again.
     */
    private var lastWebPlaybackState: Boolean? = null

    @JavascriptInterface
    fun updateMediaInfo(
        title: String,
        artist: String,
        coverUrl: String,
        currentStr: String,
        durationStr: String,
        playing: Boolean
    ) {
        // Replaces the HTML non-breaking space entity with a plain space before trimming.
        val safeTitle = title.replace("&nbsp;", " ").trim()
        // True only on a change into playing: a state of null or false followed by true starts the
        // service; true followed by true, or true followed by false, sends a broadcast instead.
        val justStartedPlaying = playing && lastWebPlaybackState != true
        lastWebPlaybackState = playing

        if (justStartedPlaying) {
            val serviceIntent = Intent(app, AudioService::class.java)
                .setAction("ACTION_UPDATE_METADATA")
                .putExtra("TITLE", safeTitle)
                .putExtra("ARTIST", artist)
                .putExtra("COVER", coverUrl)
                .putExtra("CURRENT", currentStr)
                .putExtra("DURATION", durationStr)
                .putExtra("PLAYING", true)

            // Starting the service can throw. In that case this update is lost, and the next
            // playing update tries the start again.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(serviceIntent)
                } else {
                    app.startService(serviceIntent)
                }
            }.onFailure { lastWebPlaybackState = null }
            return
        }

        // setPackage limits delivery of the broadcast to receivers in this app.
        val updateIntent = Intent("VIBE_UPDATE_METADATA")
            .setPackage(app.packageName)
            .putExtra("TITLE", safeTitle)
            .putExtra("ARTIST", artist)
            .putExtra("COVER", coverUrl)
            .putExtra("CURRENT", currentStr)
            .putExtra("DURATION", durationStr)
            .putExtra("PLAYING", playing)
        app.sendBroadcast(updateIntent)
    }

    @JavascriptInterface
    fun setCallActive(audio: Boolean, video: Boolean) {
        val hasCall = audio or video
        // Acts only when the active flag or the video flag changes, so repeated identical calls do
        // nothing.
        if (CallState.active != hasCall || CallState.video != video) {
            CallState.active = hasCall
            CallState.video = video

            runCatching {
                val serviceIntent = Intent(app, AudioService::class.java)
                    .setAction("ACTION_CALL_STATE")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    app.startForegroundService(serviceIntent)
                } else {
                    app.startService(serviceIntent)
                }
            }

            // When a call ends with no activity attached, endCall destroys the WebView and stops
            // the service.
            if (!hasCall && !WebViewHolder.activityAttached) {
                WebViewHolder.endCall(app)
            }
        }
    }

    @JavascriptInterface
    fun syncPushToken() {
        PushTokenManager.syncInstallation(app)
    }

    @JavascriptInterface
    fun unregisterPushToken() {
        PushTokenManager.unregisterFromAccount(app)
    }

    @JavascriptInterface
    fun getPushInstallationId(): String {
        // Returns an empty string instead of null when no id is stored.
        return PushTokenManager.getInstallationId(app).orEmpty()
    }
}
