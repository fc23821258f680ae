/*
 * Robolectric tests of call mode, page permissions, downloads, the back key and leaving the
 * activity. Each test drives a LaunchedApp, calls the bridge as the page would, then hands the
 * resulting service start to AudioService with deliverStart and reads its foreground notification,
 * the audio focus and the WebView shadow. tearDown destroys the shared WebView and resets
 * CallState, a process-wide object whose flags would otherwise carry into the next test.
 */
package com.calnonex.omix

import android.app.DownloadManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent
import android.webkit.PermissionRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallAndPageTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        WebViewHolder.release(app, destroy = true)
        CallState.active = false
        CallState.video = false
    }

    private fun audio() = shadowOf(app.getSystemService(AudioManager::class.java))

    /**
     * The activity is finished before pause, stop and destroy, so it goes away as a real leave
     * does rather than as a configuration change.
     */
    private fun LaunchedApp.leave() = activity.apply { get().finish() }.pause().stop().destroy()

    private fun LaunchedApp.actions() = notification().actions.map { it.title.toString() }

    /**
     * A page call takes voice-communication focus and shows only "End call"; once the activity is
     * gone, ending the call gives up that same focus request, brings back the media buttons and
     * only then destroys the WebView and stops AudioService.
     */
    @Test
    fun pageCallHoldsFocusAndEndsWithoutActivity() {
        LaunchedApp().run {
            bridge.setCallActive(true, false)
            assertTrue(CallState.active)
            assertEquals("ACTION_CALL_STATE", deliverStart().action)
            val focus = audio().lastAudioFocusRequest.audioFocusRequest
            assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)
            assertEquals(listOf("End call"), actions())

            // Leaving during a call must keep the WebView alive, or the call in the page would
            // end.
            leave()
            assertFalse(shadowOf(webView).wasDestroyCalled())
            bridge.setCallActive(false, false)
            assertFalse(CallState.active)
            deliverStart()
            assertEquals(focus, audio().lastAbandonedAudioFocusRequest)
            assertEquals(listOf("Previous", "Play", "Next"), actions())
            // The destroy and service stop are checked only after the main looper has run its
            // queued work.
            idle()
            assertTrue(shadowOf(webView).wasDestroyCalled())
            assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }

    /**
     * Tapping "End call" while the activity is still attached ends the call and sends the page
     * back to the home URL instead of destroying it.
     */
    @Test
    fun endCallActionGoesHomeWhileAttached() {
        LaunchedApp().run {
            bridge.setCallActive(true, true)
            deliverStart()
            // Fires the button's saved intent into the running service as its third start, as the
            // system would on a tap.
            service.withIntent(shadowOf(notification().actions.single().actionIntent).savedIntent).startCommand(0, 3)
            idle()
            assertFalse(CallState.active)
            assertNotNull(audio().lastAbandonedAudioFocusRequest)
            assertEquals(WebViewHolder.HOME_URL, shadowOf(webView).lastLoadedUrl)
            assertEquals(listOf("Previous", "Play", "Next"), actions())
        }
    }

    /**
     * Fake request for camera and microphone that records what the chrome client grants or denies.
     */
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
        val chrome = shadowOf(LaunchedApp().webView).webChromeClient
        val own = Request("https://app.example")
        chrome.onPermissionRequest(own)
        assertEquals(own.resources.toList(), own.granted?.toList())
        // A host that only begins with the app's host must still be denied, so the check has to
        // compare the whole origin.
        val other = Request("https://app.example.evil")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    /**
     * An APK link is queued with DownloadManager into Download under a fixed name with the page's
     * user agent; a non-web scheme reports a failure toast.
     */
    @Test
    fun downloadIsEnqueuedOrReportsFailure() {
        val listener = shadowOf(LaunchedApp().webView).downloadListener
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

    @Test
    fun backGoesBackInPageThenFinishes() {
        LaunchedApp().run {
            fun pressBack() {
                // Sends a full press, down then up, as a hardware back key does.
                activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                activity.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            shadowOf(webView).setCanGoBack(true)
            pressBack()
            assertEquals(1, shadowOf(webView).goBackInvocations)
            assertFalse(activity.get().isFinishing)
            shadowOf(webView).setCanGoBack(false)
            pressBack()
            assertTrue(activity.get().isFinishing)
        }
    }

    /**
     * Leaving during a call keeps the page and service; leaving otherwise pauses the media,
     * destroys the WebView and stops AudioService.
     */
    @Test
    fun leavingPausesPageAndStopsServiceUnlessInCall() {
        LaunchedApp().run {
            bridge.setCallActive(true, false)
            leave()
            assertFalse(shadowOf(webView).wasDestroyCalled())
            assertNull(shadowOf(app).nextStoppedService)
        }
        // The first launch left the shared call flag set, and the second must leave outside a
        // call.
        CallState.active = false
        LaunchedApp().run {
            leave()
            assertTrue(script().contains("media.pause();"))
            assertTrue(shadowOf(webView).wasDestroyCalled())
            assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }
}
