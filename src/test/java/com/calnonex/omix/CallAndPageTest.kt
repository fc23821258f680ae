package com.calnonex.omix

import android.app.DownloadManager
import android.app.Notification
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallAndPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private lateinit var bridge: WebAppBridge
    private lateinit var service: ServiceController<AudioService>

    @After
    fun tearDown() {
        WebViewHolder.release(app, destroy = true)
        CallState.active = false
        CallState.video = false
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = activity.get().findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppBridge
        service = Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun deliverStart() = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun notification(): Notification = shadowOf(service.get()).lastForegroundNotification

    private fun audio() = shadowOf(app.getSystemService(AudioManager::class.java))

    private fun leave() = activity.apply { get().finish() }.pause().stop().destroy()

    @Test
    fun pageCallHoldsFocusAndEndsWithoutActivity() {
        launch()
        bridge.setCallActive(true, false)
        assertTrue(CallState.active)
        assertEquals("ACTION_CALL_STATE", shadowOf(app).peekNextStartedService().action)
        deliverStart()
        val focus = audio().lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
        assertEquals("End call", notification().actions.single().title.toString())

        leave()
        assertFalse(shadowOf(webView).wasDestroyCalled())
        bridge.setCallActive(false, false)
        assertFalse(CallState.active)
        deliverStart()
        assertEquals(focus, audio().lastAbandonedAudioFocusRequest)
        assertEquals(listOf("Previous", "Play", "Next"), notification().actions.map { it.title.toString() })
        idle()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun endCallActionGoesHomeWhileAttached() {
        launch()
        bridge.setCallActive(true, true)
        deliverStart()
        val endCall = shadowOf(notification().actions.single().actionIntent).savedIntent
        service.withIntent(endCall).startCommand(0, 3)
        idle()
        assertFalse(CallState.active)
        assertNotNull(audio().lastAbandonedAudioFocusRequest)
        assertEquals(WebViewHolder.HOME_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(3, notification().actions.size)
    }

    private class Request(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pagePermissionsOnlyForAppOrigin() {
        launch()
        val chrome = shadowOf(webView).webChromeClient
        val own = Request("https://app.example")
        chrome.onPermissionRequest(own)
        assertEquals(own.resources.toList(), own.granted?.toList())
        val other = Request("https://app.example.evil")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun downloadIsEnqueuedOrReportsFailure() {
        launch()
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart("https://app.example/app.apk", "PageAgent/1", "", "application/octet-stream", 10)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals("vibe_omix.apk", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains("Download"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent/1" })
        assertEquals("Vibe Omix APK download started", ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("ftp://app.example/app.apk", "PageAgent/1", "", "", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"))
    }

    private fun pressBack() {
        activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackInPageThenFinishes() {
        launch()
        shadowOf(webView).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.get().isFinishing)
        shadowOf(webView).setCanGoBack(false)
        pressBack()
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun leavingPausesPageAndStopsServiceUnlessInCall() {
        launch()
        bridge.setCallActive(true, false)
        leave()
        assertFalse(shadowOf(webView).wasDestroyCalled())
        assertNull(shadowOf(app).nextStoppedService)
        CallState.active = false

        launch()
        leave()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("media.pause();"))
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
