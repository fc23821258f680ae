/*
 * Registers the two notification channels that pushes are posted on: a default-importance one for
 * ordinary pushes and a high-importance one, so incoming calls ring, for calls. Below Android O
 * there are no channels, so nothing is created.
 */
package com.calnonex.omix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object PushChannels {
    const val PUSH_CHANNEL_ID = "vibe_push"
    const val CALL_CHANNEL_ID = "vibe_calls"

    fun createAllChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        manager.createNotificationChannel(
            NotificationChannel(PUSH_CHANNEL_ID, "Vibe Omix notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Incoming calls ring and show as heads-up.
        manager.createNotificationChannel(
            NotificationChannel(CALL_CHANNEL_ID, "Vibe Omix calls", NotificationManager.IMPORTANCE_HIGH)
        )
    }
}
