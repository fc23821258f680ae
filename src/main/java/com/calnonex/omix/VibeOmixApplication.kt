/*
 * Creates every push notification channel when the app process starts.
 */
package com.calnonex.omix

import android.app.Application

class VibeOmixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushChannels.createAllChannels(this)
    }
}
