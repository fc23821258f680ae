package com.calnonex.omix

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * MainActivity launched as Android starts it, with its WebView and AndroidBridge, and the
 * AudioService run from the start that it asked for.
 */
class LaunchedApp(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) {
    val app = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val webView = activity.get().findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppBridge
    var service: ServiceController<AudioService> =
        Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** Hands the next service start that the app asked for to the running AudioService. */
    fun deliverStart(): Intent = shadowOf(app).nextStartedService.also { service.withIntent(it).startCommand(0, 2) }

    fun notification(): Notification = shadowOf(service.get()).lastForegroundNotification

    fun script(): String = shadowOf(webView).lastEvaluatedJavascript
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
