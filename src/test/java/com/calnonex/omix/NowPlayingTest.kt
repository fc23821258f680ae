/*
 * Tests how the page's media updates become the AudioService media session and its notification.
 * The page side calls bridge.updateMediaInfo or sends the VIBE_UPDATE_METADATA broadcast; the
 * first update leads to a service start that deliverStart hands over, later ones are expected to
 * reach the running service without another start. Session state is read by reflection from
 * MediaSessionCompat's internal API-21 implementation, and a local TestServer serves cover images;
 * tearDown destroys the WebView and closes the server.
 */
package com.calnonex.omix

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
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
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private val server = TestServer()

    @After
    fun tearDown() {
        WebViewHolder.release(app, destroy = true)
        server.close()
    }

    private fun LaunchedApp.title() = notification().extras.getString(Notification.EXTRA_TITLE)

    private fun LaunchedApp.artist() = notification().extras.getString(Notification.EXTRA_TEXT)

    /**
     * Current position and duration in milliseconds, as the notification's progress bar holds
     * them.
     */
    private fun LaunchedApp.progress() =
        notification().extras.getInt(Notification.EXTRA_PROGRESS) to notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX)

    // The session as a media controller sees it: metadata and callback are read from the compat
    // session, as Robolectric's framework controller does not reach the session.
    private fun LaunchedApp.session(): MediaSessionCompat =
        AudioService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service.get()) as MediaSessionCompat

    /**
     * Reflection on support-library internals: these field and method names must match the library
     * in use or every session check fails.
     */
    private val impl21 = Class.forName("android.support.v4.media.session.MediaSessionCompat\$MediaSessionImplApi21")

    private fun LaunchedApp.sessionImpl() = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session())

    private fun LaunchedApp.metadata() = impl21.getDeclaredField("mMetadata").apply { isAccessible = true }.get(sessionImpl()) as MediaMetadataCompat

    private fun LaunchedApp.callback() = impl21.getMethod("getCallback").invoke(sessionImpl()) as MediaSessionCompat.Callback

    private fun LaunchedApp.playback() = session().controller.playbackState

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), running the main looper each round, for work
     * finished on other threads such as a cover download.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun pageUpdatesDriveSessionAndNotification() {
        LaunchedApp().run {
            bridge.updateMediaInfo("Song A", "Artist A", "", "0:30", "3:00", true)
            assertEquals("ACTION_UPDATE_METADATA", deliverStart().action)
            assertEquals("Song A", title())
            assertEquals("Artist A", artist())
            // "0:30" gives 30 × 1000 = 30000 and "3:00" gives 180 × 1000 = 180000.
            assertEquals(30000 to 180000, progress())
            assertEquals(listOf("Previous", "Pause", "Next"), notification().actions.map { it.title.toString() })
            assertEquals("Song A", metadata().getString(METADATA_KEY_TITLE))
            assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().state)
            assertEquals(30000L, playback().position)

            bridge.updateMediaInfo("Song B", "Artist B", "", "1:00", "3:00", false)
            // Later updates must not start the service again; the new data arrives only after the
            // main looper runs.
            assertNull(shadowOf(app).peekNextStartedService())
            idle()
            assertEquals("Song B", title())
            assertEquals("Play", notification().actions[1].title.toString())
            assertEquals("Artist B", metadata().getString(METADATA_KEY_ARTIST))
            assertEquals(PlaybackStateCompat.STATE_PAUSED, playback().state)
        }
    }

    @Test
    fun coverIsDownloadedAndDroppedWhenItChanges() {
        val png = ByteArrayOutputStream()
        // An 8×8 PNG, so the width read back from the session proves this very image was decoded.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        server.files["/a.png"] = png.toByteArray()
        LaunchedApp().run {
            bridge.updateMediaInfo("Song A", "Artist A", server.url("/a.png"), "0:30", "3:00", true)
            deliverStart()
            waitFor { notification().getLargeIcon() != null }
            assertEquals(8, metadata().getBitmap(METADATA_KEY_ALBUM_ART).width)

            // /b.png is not served; the old cover must be dropped at once rather than stay under
            // the new track.
            bridge.updateMediaInfo("Song A", "Artist A", server.url("/b.png"), "0:31", "3:00", true)
            idle()
            assertNull(notification().getLargeIcon())
            assertNull(metadata().getBitmap(METADATA_KEY_ALBUM_ART))
        }
    }

    @Test
    fun notificationAndSessionControlsClickThePage() {
        LaunchedApp().run {
            bridge.updateMediaInfo("Song A", "Artist A", "", "0:30", "3:00", true)
            deliverStart()
            // Fires the action's saved intent into the service and returns the script the page was
            // last asked to run.
            fun tap(index: Int): String {
                service.withIntent(shadowOf(notification().actions[index].actionIntent).savedIntent).startCommand(0, 3)
                idle()
                return script()
            }
            // Pause clicks #fullPause when present and falls back to #fullPlay, so one click
            // toggles either way.
            val pause = "var b=document.querySelector('#fullPause'); if(b){b.click();}else{document.querySelector('#fullPlay')?.click();}"
            val play = "document.querySelector('#fullPlay')?.click();"
            val next = "document.querySelector('#fullNext')?.click();"
            val previous = "document.querySelector('#fullPrev')?.click();"
            // The middle button is tapped twice: first it yields pause, then play, so the service
            // must switch its own state to paused after the first tap without waiting for the
            // page.
            assertEquals(listOf(pause, play, next, previous), listOf(tap(1), tap(1), tap(2), tap(0)))

            val controls = callback()
            // The same four scripts must come from the media-session callback, so headset and
            // lock-screen controls act like the notification buttons.
            val fromSession = listOf(controls::onPause, controls::onPlay, controls::onSkipToNext, controls::onSkipToPrevious)
                .map { it(); idle(); script() }
            assertEquals(listOf(pause, play, next, previous), fromSession)
        }
    }

    @Test
    fun sessionSeekReachesThePageClamped() {
        LaunchedApp().run {
            bridge.updateMediaInfo("Song A", "Artist A", "", "0:30", "3:00", true)
            deliverStart()
            // 90500 ms becomes 90.5 s in the page script; 999999 ms is clamped to the 180 s
            // duration and the session position to 180000.
            callback().onSeekTo(90500)
            idle()
            assertTrue(script().contains("var target = 90.5;"))
            callback().onSeekTo(999_999)
            idle()
            assertTrue(script().contains("var target = 180.0;"))
            assertEquals(180000L, playback().position)
        }
    }

    /**
     * A service built again without any intent must restore the last title, cover link, progress
     * and playing state.
     */
    @Test
    fun recreatedServiceRestoresLastState() {
        LaunchedApp().run {
            bridge.updateMediaInfo("Song A", "Artist A", server.url("/c.png"), "1:15", "3:00", true)
            deliverStart()
            service.destroy()

            service = Robolectric.buildService(AudioService::class.java).create().startCommand(0, 1)
            assertEquals("Song A", title())
            assertEquals("Artist A", artist())
            // "1:15" gives 75 × 1000 = 75000.
            assertEquals(75000 to 180000, progress())
            assertEquals(server.url("/c.png"), metadata().getString(METADATA_KEY_ALBUM_ART_URI))
            assertEquals(180000L, metadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().state)
            assertEquals(75000L, playback().position)
        }
    }

    @Test
    fun updateRules() {
        LaunchedApp().run {
            fun update(title: String, artist: String, current: String, duration: String, playing: Boolean? = null) {
                // The package is set so the broadcast reaches the app's own receiver.
                val intent = Intent("VIBE_UPDATE_METADATA").setPackage(app.packageName)
                    .putExtra("TITLE", title).putExtra("ARTIST", artist).putExtra("CURRENT", current).putExtra("DURATION", duration)
                playing?.let { intent.putExtra("PLAYING", it) }
                app.sendBroadcast(intent)
                idle()
            }
            // Placeholders with nothing before them give the defaults.
            update("Unknown Track", "", "0:00", "0:00")
            assertEquals("Vibe Omix", title())
            assertEquals("Select a song to start playing", artist())
            // "hh:mm:ss" times.
            update("Song  A", "Artist A", "1:00:05", "1:02:03", playing = true)
            assertEquals("Song A", title())
            assertEquals(3605000 to 3723000, progress())
            // Placeholders keep the last title and artist; junk times give 0 and keep the duration.
            update("unknown song", "Unknown Artist", "junk", "")
            assertEquals("Song A", title())
            assertEquals("Artist A", artist())
            assertEquals(0 to 3723000, progress())
            // No PLAYING extra keeps playing; the position is clamped into the duration.
            assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().state)
            // "4:10" is 250000 ms, past the 180000 ms duration, so it is clamped to 180000.
            update("Song A", "Artist A", "4:10", "3:00")
            assertEquals(180000 to 180000, progress())
            // "&nbsp;" in a page title is a space.
            bridge.updateMediaInfo("&nbsp;Song&nbsp;B&nbsp;", "Artist B", "", "0:10", "3:00", false)
            idle()
            assertEquals("Song B", title())
        }
    }
}
