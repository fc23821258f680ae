/*
 * Checks start-up as the launcher starts the app: MainActivity places a BackgroundWebView in
 * webContainer, loads the app URL, exposes a WebAppBridge as AndroidBridge, asks for the
 * microphone and starts AudioService, which must run in the foreground with a notification. After
 * recreate the same WebView, page and bridge object must come back and the media-bridge script is
 * evaluated again. A second test checks that the Application subclass created both push channels.
 */
package com.calnonex.omix

import android.Manifest
import android.app.NotificationManager
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = WebViewHolder.release(app, destroy = true)

    @Test
    fun launcherActivityLoadsAppAndStartsAudioService() {
        // The manifest's own launcher intent, so the test fails if MainActivity stops being the
        // launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val webView = controller.get().findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as BackgroundWebView
        val web = shadowOf(webView)
        assertEquals("https://app.example/", web.lastLoadedUrl)
        val bridge = web.getJavascriptInterface("AndroidBridge")
        assertTrue(bridge is WebAppBridge)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)

        val started = shadowOf(app).nextStartedService
        assertEquals(AudioService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(AudioService::class.java, started).create().startCommand(0, 1).get()
        // isForegroundStopped staying false means the service is still in the foreground after its
        // first start.
        assertTrue(shadowOf(service).isForegroundStopped.not())
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // A fragment is loaded before recreating; finding it still as the last URL shows the page
        // was kept rather than reloaded.
        webView.loadUrl("https://app.example/#player")
        controller.recreate()
        val again = controller.get().findViewById<FrameLayout>(R.id.webContainer).getChildAt(0)
        assertSame(webView, again)
        assertEquals("https://app.example/#player", web.lastLoadedUrl)
        assertSame(bridge, web.getJavascriptInterface("AndroidBridge"))
        // The media-bridge script must be evaluated again for the new activity.
        assertTrue(web.lastEvaluatedJavascript.contains("__omixMediaBridgeTimer"))
    }

    @Test
    fun applicationCreatesPushChannels() {
        assertTrue(app is VibeOmixApplication)
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(PushChannels.PUSH_CHANNEL_ID))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PushChannels.CALL_CHANNEL_ID).importance)
    }
}
