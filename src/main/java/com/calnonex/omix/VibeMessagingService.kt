/*
 * Turns the data map of each incoming Firebase message into a notification. onMessageReceived
 * chooses the path by the "type" key: showIncomingCall posts a ringing notification with Answer
 * and Decline, and showPush posts an ordinary one. Both build their intents with activityIntent
 * and wrap them with activityPendingIntent, so a tap reuses MainActivity when it is already in the
 * task and its extras arrive through onNewIntent. Decline goes to CallDeclineReceiver as a
 * broadcast instead, which cancels the ringing notification by the shared CALL_NOTIFICATION_ID.
 */
package com.calnonex.omix

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows pushes: an incoming call (type "call") as notification 7001 on the calls channel, any other
 * push on the push channel. Taps open MainActivity with the extras that it reads.
 */
class VibeMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] == "call") showIncomingCall(data) else showPush(data)
    }

    private fun showPush(data: Map<String, String>) {
        val title = data["title"] ?: "Vibe Omix"
        // The link falls back from "url" to "open_url" to "deep_link" and may stay null, so a push
        // with title "New mix" and no link gets the id of the string "New mix|null".
        val url = data["url"] ?: data["open_url"] ?: data["deep_link"]
        // One id per title and link, so different pushes stand side by side, each with its own extras.
        val id = "$title|$url".hashCode()
        val intent = activityIntent()
            .putExtra(MainActivity.EXTRA_PUSH_TYPE, data["type"])
            .putExtra(MainActivity.EXTRA_PUSH_TITLE, title)
            .putExtra(MainActivity.EXTRA_PUSH_URL, url)
        // The id also serves as the PendingIntent request code, because extras do not tell two
        // PendingIntents apart; FLAG_UPDATE_CURRENT then replaces the extras when the same title
        // and link arrive again.
        val notification = NotificationCompat.Builder(this, PushChannels.PUSH_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(data["body"])
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent(id, intent))
            .build()
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    private fun showIncomingCall(data: Map<String, String>) {
        // A missing call_id becomes an empty string in every intent below.
        val callId = data["call_id"].orEmpty()
        fun callIntent(action: String) = activityIntent()
            .putExtra(MainActivity.EXTRA_CALL_ACTION, action)
            .putExtra(MainActivity.EXTRA_CALL_ID, callId)
        // decline_url may be absent; CallDeclineReceiver then only removes the notification and
        // posts nothing.
        val decline = Intent(this, CallDeclineReceiver::class.java)
            .putExtra(MainActivity.EXTRA_CALL_ID, callId)
            .putExtra(CallDeclineReceiver.EXTRA_DECLINE_URL, data["decline_url"])
        val notification = NotificationCompat.Builder(this, PushChannels.CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle(data["title"] ?: "Vibe Omix")
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(activityPendingIntent(CALL_NOTIFICATION_ID, callIntent("open")))
            .addAction(android.R.drawable.ic_menu_call, "Answer", activityPendingIntent(CALL_NOTIFICATION_ID + 1, callIntent("answer")))
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Decline",
                PendingIntent.getBroadcast(this, CALL_NOTIFICATION_ID, decline, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            .build()
        // A fixed id means a second incoming call replaces the one still ringing.
        NotificationManagerCompat.from(this).notify(CALL_NOTIFICATION_ID, notification)
    }

    private fun activityIntent() =
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    private fun activityPendingIntent(requestCode: Int, intent: Intent) =
        PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        const val CALL_NOTIFICATION_ID = 7001
    }
}
