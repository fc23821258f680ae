/*
 * Tests push registration, push notifications, link handling and call actions end to end. A
 * TestServer records every POST with its path, cookie and body in a queue that nextPost waits on;
 * cookies set in the WebView CookieManager for the API host must show up on those posts.
 * deliverPush starts the messaging service declared in the manifest with the data as extras, and
 * the saved intents of the resulting notifications then launch MainActivity through LaunchedApp.
 * Pushed links load only after page finish plus a delay, so tests call pageFinished or
 * pastLinkDelay before checking.
 */
package com.calnonex.omix

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().apply { routeHttps() }
    private lateinit var launched: LaunchedApp
    /**
     * A getter, so it always follows the most recent launch.
     */
    private val webView get() = launched.webView

    @After
    fun tearDown() {
        WebViewHolder.release(app, destroy = true)
        server.close()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): WebAppBridge {
        launched = LaunchedApp(intent)
        return launched.bridge
    }

    /** Runs past MainActivity's 150 ms delay before it loads a pushed link. */
    private fun pastLinkDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun pageFinished() {
        // Fakes the home page finishing, the moment after which a pending link may load.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/")
        pastLinkDelay()
    }

    private fun cookie(value: String) = CookieManager.getInstance().setCookie("https://music-app.example/", value)

    /**
     * Waits up to 10 seconds; !! turns a timeout into a failure.
     */
    private fun nextPost() = server.posts.poll(10, TimeUnit.SECONDS)!!

    /** Delivers a push to the messaging service that the manifest declares, as Play services would. */
    private fun deliverPush(vararg data: Pair<String, String>) {
        val query = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails if the manifest declares no messaging service or more than one.
        val name = app.packageManager.queryIntentServices(query, 0).single().serviceInfo.name
        val intent = Intent(query).apply { data.forEach { putExtra(it.first, it.second) } }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<FirebaseMessagingService>
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun launchRegistersInstallationOncePerCookie() {
        cookie("sid=1")
        val bridge = launch()
        val first = nextPost()
        assertEquals("/api/push/register", first.path)
        assertEquals("sid=1", first.cookie)
        assertTrue(first.body.contains("\"installation_id\":\"${PushTokenManager.getInstallationId(app)}\""))

        // A sync with an unchanged cookie must post nothing, which the next post carrying sid=2
        // shows.
        bridge.syncPushToken()
        cookie("sid=2")
        bridge.syncPushToken()
        assertTrue(nextPost().cookie!!.contains("sid=2"))

        // A failed registration is not recorded as done, so syncing again with the same cookie
        // posts again.
        server.status = 500
        cookie("sid=3")
        bridge.syncPushToken()
        assertEquals("/api/push/register", nextPost().path)
        server.status = 200
        bridge.syncPushToken()
        assertTrue(nextPost().cookie!!.contains("sid=3"))
    }

    @Test
    fun logoutUnregistersAndNextSyncRegistersAgain() {
        cookie("sid=1")
        val bridge = launch()
        nextPost()
        // After unregistering, a sync must register even though the cookie has not changed.
        bridge.unregisterPushToken()
        val unregister = nextPost()
        assertEquals("/api/push/unregister", unregister.path)
        assertTrue(unregister.body.contains(PushTokenManager.getInstallationId(app)!!))
        bridge.syncPushToken()
        assertEquals("/api/push/register", nextPost().path)
    }

    @Test
    fun pageGetsInstallationIdOnceStored() {
        // create() only, so no looper work has run and the id is not stored yet.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val webView = activity.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppBridge
        // Before the id is stored the page gets an empty string, not null.
        assertEquals("", bridge.getPushInstallationId())
        idle()
        assertEquals(com.google.firebase.messaging.FirebaseMessaging.getInstance().register().result, bridge.getPushInstallationId())
    }

    @Test
    fun pushMessageOpensItsLinkOnce() {
        // The link has spaces around it and must load trimmed.
        deliverPush("type" to "news", "title" to "New mix", "body" to "Listen now", "url" to " https://app.example/mix/1 ")
        val posted = notifications().allNotifications.single()
        assertEquals(PushChannels.PUSH_CHANNEL_ID, posted.channelId)
        assertEquals("New mix", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("news", tap.getStringExtra(MainActivity.EXTRA_PUSH_TYPE))
        assertEquals("New mix", tap.getStringExtra(MainActivity.EXTRA_PUSH_TITLE))

        launch(tap)
        pageFinished()
        assertEquals("https://app.example/mix/1", shadowOf(webView).lastLoadedUrl)
        // A later page finish must not reopen the pushed link, so it is consumed once.
        webView.loadUrl("https://app.example/elsewhere")
        pageFinished()
        assertEquals("https://app.example/elsewhere", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun scriptLinkInPushLoadsNothing() {
        // A javascript: link is rejected and the page stays on its home URL.
        deliverPush("title" to "Bad", "url" to "javascript:alert(1)")
        launch(shadowOf(notifications().allNotifications.single().contentIntent).savedIntent)
        pageFinished()
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linkExtrasOnCreateAndNewIntent() {
        launch(Intent(app, MainActivity::class.java).putExtra("open_url", "https://app.example/a"))
        pageFinished()
        assertEquals("https://app.example/a", shadowOf(webView).lastLoadedUrl)

        launched.activity.newIntent(Intent(app, MainActivity::class.java).putExtra("deep_link", "https://app.example/b"))
        pastLinkDelay()
        assertEquals("https://app.example/b", shadowOf(webView).lastLoadedUrl)

        // With all three extras present, EXTRA_PUSH_URL wins over open_url and deep_link.
        launched.activity.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra("deep_link", "https://app.example/d")
                .putExtra("open_url", "https://app.example/o")
                .putExtra(MainActivity.EXTRA_PUSH_URL, "https://app.example/p")
        )
        pastLinkDelay()
        assertEquals("https://app.example/p", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun incomingCallAnswerReachesPageAndDeclinePostsReject() {
        val call = arrayOf("type" to "call", "call_id" to "c1", "title" to "Alice", "decline_url" to "https://music-app.example/api/call/decline")
        deliverPush(*call)
        val ringing = notifications().getNotification(7001)
        assertEquals(PushChannels.CALL_CHANNEL_ID, ringing.channelId)
        assertEquals(listOf("Answer", "Decline"), ringing.actions.map { it.title.toString() })

        // Launching from Answer must remove the ringing notification before the page even
        // finishes.
        launch(shadowOf(ringing.actions[0].actionIntent).savedIntent)
        assertNull(notifications().getNotification(7001))
        pageFinished()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The page receives a call-action event carrying the action "answer" and the call id.
        assertTrue(script.contains("vibe-native-call-action") && script.contains("\"answer\"") && script.contains("\"c1\""))

        deliverPush(*call)
        // Sends the Decline broadcast as a tap would; idle runs the receiver.
        notifications().getNotification(7001).actions[1].actionIntent.send()
        idle()
        // Registration posts from the launch come first and are skipped.
        val reject = generateSequence { nextPost() }.first { it.path != "/api/push/register" }
        assertEquals("/api/call/decline", reject.path)
        assertEquals("{\"call_id\":\"c1\",\"action\":\"reject\"}", reject.body)
        assertNull(notifications().getNotification(7001))
    }
}
