package com.calnonex.omix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Decline on the incoming-call notification: removes it and posts the reject. The broadcast is
 * kept alive until the post is done.
 */
class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationManagerCompat.from(context).cancel(VibeMessagingService.CALL_NOTIFICATION_ID)
        val url = intent.getStringExtra(EXTRA_DECLINE_URL)
        if (url.isNullOrBlank()) return
        val pending = goAsync()
        PushTokenManager.declineCall(context, url, intent.getStringExtra(MainActivity.EXTRA_CALL_ID).orEmpty()) {
            pending.finish()
        }
    }

    companion object {
        const val EXTRA_DECLINE_URL = "decline_url"
    }
}
