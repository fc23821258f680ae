/*
 * A foreground service that mirrors playback state reported by the rest of the app into a media
 * session, a media-style notification and shared preferences. Track updates arrive either as a
 * "VIBE_UPDATE_METADATA" broadcast or as an ACTION_UPDATE_METADATA start command. Each update is
 * normalized, clamped, persisted and pushed to the session and notification, and any new cover URL
 * is fetched on a background thread. Play, pause, skip and seek requests from the session or the
 * notification buttons update local state and are re-broadcast as "VIBE_MEDIA_ACTION" or
 * "VIBE_MEDIA_SEEK_TO" for the player to carry out. While CallState.active is set, a call
 * notification replaces the media one and voice audio focus is held.
 */
package com.calnonex.omix

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Not bindable and restarted sticky; state lives in the fields below and is written by the
 * receiver, start commands, session callbacks and main-handler posts, while the artwork thread
 * only reads currentCoverUrl as an early check.
 */
class AudioService : Service() {
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Used by the artwork thread to hand decoded bitmaps and failures back to the main looper
     * before touching any field.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null exactly while call focus has been requested and not yet abandoned; requestCallFocus
     * also uses it to skip a second request.
     */
    private var callFocusRequest: AudioFocusRequest? = null

    private var currentTitle = DEFAULT_TITLE
    private var currentArtist = DEFAULT_ARTIST
    /**
     * The latest cover URL reported by an update, as opposed to cachedCoverUrl, which is the URL
     * whose download was last started and is cleared again if that download fails.
     */
    private var currentCoverUrl = ""
    /**
     * Null until a download for the current URL finishes; it is never persisted, so it is
     * refetched after a restart.
     */
    private var currentAlbumArt: Bitmap? = null
    /**
     * currentPositionMs is the position as of lastPositionUpdateElapsed; while playing,
     * estimatePosition adds the realtime elapsed since then.
     */
    private var currentPositionMs = 0L
    /**
     * Zero means the duration is unknown, which disables clamping to an upper bound and hides the
     * progress bar.
     */
    private var currentDurationMs = 0L
    private var isPlaying = false
    private var lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
    private var cachedCoverUrl = ""
    /**
     * Set first in onDestroy so that artwork results posted afterwards are dropped.
     */
    private var destroyed = false

    private val metadataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "VIBE_UPDATE_METADATA") return
            // "&nbsp;" becomes a space before trimming, so padding written as that entity is
            // trimmed away. Only the title gets this treatment.
            val rawTitle = intent.getStringExtra("TITLE")?.replace("&nbsp;", " ")?.trim() ?: ""
            val rawArtist = intent.getStringExtra("ARTIST")?.trim() ?: ""
            val rawCover = intent.getStringExtra("COVER")?.trim() ?: ""
            val rawCurrent = intent.getStringExtra("CURRENT")?.trim() ?: ""
            val rawDuration = intent.getStringExtra("DURATION")?.trim() ?: ""
            // An update without PLAYING leaves the play state as it was.
            val playing = if (intent.hasExtra("PLAYING")) {
                intent.getBooleanExtra("PLAYING", false)
            } else {
                isPlaying
            }
            val parsedCurrent = parseTime(rawCurrent)
            val parsedDuration = parseTime(rawDuration)

            // Normalization can fall back to the previous title and artist, so an update with a
            // blank or placeholder name keeps what is already shown.
            val title = normalizeTitle(rawTitle)
            val artist = normalizeArtist(rawArtist)
            val coverChanged = rawCover != currentCoverUrl
            val metadataChanged = title != currentTitle || artist != currentArtist || coverChanged

            currentTitle = title
            currentArtist = artist
            // Art is cleared when the URL changes, or when there is no URL and the track changed;
            // with an empty cover and a new title the old bitmap is dropped rather than shown for
            // the new track.
            if (coverChanged || (rawCover.isEmpty() && metadataChanged)) {
                currentAlbumArt = null
            }
            currentCoverUrl = rawCover
            // Forgetting the cached URL here means the same URL coming back later starts a fresh
            // download.
            if (rawCover.isEmpty()) {
                cachedCoverUrl = ""
            }
            // Only a positive duration replaces the stored one, so an update with a missing or
            // unparsable duration keeps the last known length.
            if (parsedDuration > 0L) {
                currentDurationMs = parsedDuration
            }
            // With a 180000 ms duration, a CURRENT of "3:30" parses to 210000 and is clamped to
            // 180000; with an unknown duration only negatives are clamped.
            currentPositionMs =
                if (currentDurationMs > 0L) parsedCurrent.coerceIn(0L, currentDurationMs) else parsedCurrent.coerceAtLeast(0L)
            isPlaying = playing
            // Restarting the clock here makes the following updatePlaybackState estimate start
            // from the parsed position instead of adding stale elapsed time.
            lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
            persistState()
            updateMetadata()
            updatePlaybackState()
            updateNotification()

            // Downloads only for a URL that is not already cached, so repeated updates for the
            // same cover do not refetch it.
            if (rawCover.isNotEmpty() && rawCover != cachedCoverUrl) {
                cachedCoverUrl = rawCover
                downloadArtworkAsync(cachedCoverUrl)
            }
        }
    }

    /**
     * State is restored before the session is built so the first metadata and playback state show
     * the last known track.
     */
    override fun onCreate() {
        super.onCreate()
        restoreState()
        createNotificationChannel()
        // The receiver is registered only after this session exists, because every update path
        // calls methods that use mediaSession.
        mediaSession = MediaSessionCompat(this, "VibeMediaSession").apply {
            isActive = true
            setCallback(object : MediaSessionCompat.Callback() {
                // Only local state changes here; the actual playback change is requested from the
                // player through the broadcast.
                override fun onPlay() {
                    isPlaying = true
                    lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
                    persistState()
                    broadcastAction("PLAY")
                    updatePlaybackState()
                    updateNotification()
                }

                override fun onPause() {
                    // The running estimate is frozen before isPlaying turns false, otherwise the
                    // time played since the last update would be lost.
                    currentPositionMs = estimatePosition()
                    isPlaying = false
                    lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
                    persistState()
                    broadcastAction("PAUSE")
                    updatePlaybackState()
                    updateNotification()
                }

                // Skips are only forwarded; the new track's details arrive later through a
                // metadata update.
                override fun onSkipToNext() = broadcastAction("NEXT")

                override fun onSkipToPrevious() = broadcastAction("PREVIOUS")

                override fun onSeekTo(pos: Long) {
                    // For example, a seek to 200000 ms on a 180000 ms track becomes 180000; with
                    // an unknown duration only negative positions are raised to 0.
                    val clamped = if (currentDurationMs > 0) pos.coerceIn(0L, currentDurationMs) else pos.coerceAtLeast(0L)
                    currentPositionMs = clamped
                    lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
                    persistState()
                    updatePlaybackState()
                    updateNotification()
                    broadcastSeek(clamped)
                }
            })
        }
        // No notification is posted here; the first one comes from onStartCommand, which always
        // ends with updateNotification.
        updateMetadata()
        updatePlaybackState()

        val filter = IntentFilter("VIBE_UPDATE_METADATA")
        // Not exported, so only broadcasts from inside the app reach the receiver.
        ContextCompat.registerReceiver(this, metadataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Restored state has a cover URL but no bitmap, so the art is fetched again at startup.
        if (currentCoverUrl.isNotEmpty()) {
            cachedCoverUrl = currentCoverUrl
            downloadArtworkAsync(cachedCoverUrl)
        }
    }

    // Accepts "mm:ss" or "hh:mm:ss"; anything else yields 0.
    private fun parseTime(timeStr: String): Long {
        if (timeStr.isBlank()) return 0L
        return try {
            val parts = timeStr.trim().split(":")
            when (parts.size) {
                2 -> {
                    val minutes = parts[0].toLongOrNull() ?: return 0L
                    val seconds = parts[1].toLongOrNull() ?: return 0L
                    ((minutes * 60L) + seconds) * 1000L
                }
                3 -> {
                    val hours = parts[0].toLongOrNull() ?: return 0L
                    val minutes = parts[1].toLongOrNull() ?: return 0L
                    val seconds = parts[2].toLongOrNull() ?: return 0L
                    ((hours * 3600L) + (minutes * 60L) + seconds) * 1000L
                }
                else -> 0L
            }
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Runs of whitespace collapse to one space. An empty or placeholder title (case-insensitive)
     * keeps the previous title, and falls back to DEFAULT_TITLE when that is also empty or a
     * placeholder.
     */
    private fun normalizeTitle(value: String): String {
        // Collapsing first means "  Unknown   Track " becomes "Unknown Track" and is rejected as a
        // placeholder.
        val cleaned = value.replace(Regex("\\s+"), " ").trim()
        return cleaned
            .takeIf { it.isNotEmpty() && !it.equals("Unknown Track", ignoreCase = true) && !it.equals("Unknown Song", ignoreCase = true) }
            ?: currentTitle.takeIf { it.isNotBlank() && !it.equals("Unknown Track", ignoreCase = true) && !it.equals("Unknown Song", ignoreCase = true) }
            ?: DEFAULT_TITLE
    }

    /**
     * Same scheme as normalizeTitle with the single placeholder "Unknown Artist"; a previous
     * DEFAULT_ARTIST counts as a valid previous value.
     */
    private fun normalizeArtist(value: String): String {
        val cleaned = value.replace(Regex("\\s+"), " ").trim()
        return cleaned
            .takeIf { it.isNotEmpty() && !it.equals("Unknown Artist", ignoreCase = true) }
            ?: currentArtist.takeIf { it.isNotBlank() && !it.equals("Unknown Artist", ignoreCase = true) }
            ?: DEFAULT_ARTIST
    }

    /**
     * For example, at 60000 ms while playing, 1500 ms of realtime later this returns 61500, capped
     * at the duration when one is known; negative elapsed time counts as zero.
     */
    private fun estimatePosition(): Long {
        if (!isPlaying) return currentPositionMs
        val elapsed = (SystemClock.elapsedRealtime() - lastPositionUpdateElapsed).coerceAtLeast(0L)
        val estimated = currentPositionMs + elapsed
        return if (currentDurationMs > 0L) estimated.coerceAtMost(currentDurationMs) else estimated
    }

    /**
     * The art URI is published as soon as it is known, and the bitmap is added when a later call
     * runs after the download completes.
     */
    private fun updateMetadata() {
        val builder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentDurationMs)

        if (currentCoverUrl.isNotEmpty()) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentCoverUrl)
        }
        currentAlbumArt?.let { builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }
        mediaSession.setMetadata(builder.build())
    }

    private fun updatePlaybackState() {
        // The estimate is written back and the clock reset, so later estimates continue from here
        // without counting the same elapsed time twice.
        val position = estimatePosition().coerceAtLeast(0L)
        currentPositionMs = position
        lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(
                state,
                position,
                if (isPlaying) 1.0f else 0.0f,
                lastPositionUpdateElapsed
            )
            .build()
        mediaSession.setPlaybackState(playbackState)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs the same steps as the broadcast receiver for the start-command path, except that art is
     * cleared whenever the cover is empty, not only when the track also changed.
     */
    private fun handleMetadataIntent(intent: Intent) {
        val rawTitle = intent.getStringExtra("TITLE")?.replace("&nbsp;", " ")?.trim() ?: ""
        val rawArtist = intent.getStringExtra("ARTIST")?.trim() ?: ""
        val rawCover = intent.getStringExtra("COVER")?.trim() ?: ""
        val rawCurrent = intent.getStringExtra("CURRENT")?.trim() ?: ""
        val rawDuration = intent.getStringExtra("DURATION")?.trim() ?: ""
        // An intent without PLAYING keeps the current play state as the default.
        val playing = intent.getBooleanExtra("PLAYING", isPlaying)
        val parsedCurrent = parseTime(rawCurrent)
        val parsedDuration = parseTime(rawDuration)

        val title = normalizeTitle(rawTitle)
        val artist = normalizeArtist(rawArtist)
        val coverChanged = rawCover != currentCoverUrl

        currentTitle = title
        currentArtist = artist
        if (coverChanged || rawCover.isEmpty()) {
            currentAlbumArt = null
        }
        currentCoverUrl = rawCover
        if (rawCover.isEmpty()) {
            cachedCoverUrl = ""
        }
        if (parsedDuration > 0L) {
            currentDurationMs = parsedDuration
        }
        currentPositionMs =
            if (currentDurationMs > 0L) parsedCurrent.coerceIn(0L, currentDurationMs) else parsedCurrent.coerceAtLeast(0L)
        isPlaying = playing
        lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
        persistState()
        updateMetadata()
        updatePlaybackState()
        updateNotification()

        if (rawCover.isNotEmpty() && rawCover != cachedCoverUrl) {
            cachedCoverUrl = rawCover
            downloadArtworkAsync(cachedCoverUrl)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, matches no branch but still reaches the
        // notification refresh below.
        when (intent?.action) {
            "ACTION_UPDATE_METADATA" -> intent?.let { handleMetadataIntent(it) }
            "ACTION_PREVIOUS" -> broadcastAction("PREVIOUS")
            "ACTION_NEXT" -> broadcastAction("NEXT")
            "ACTION_PLAY" -> {
                isPlaying = true
                lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
                persistState()
                broadcastAction("PLAY")
                updatePlaybackState()
                updateNotification()
            }
            "ACTION_PAUSE" -> {
                currentPositionMs = estimatePosition()
                isPlaying = false
                lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
                persistState()
                broadcastAction("PAUSE")
                updatePlaybackState()
                updateNotification()
            }
            "ACTION_CALL_STATE" -> {
                // The same action both starts and ends focus, chosen by CallState.active at the
                // moment it runs.
                if (CallState.active) requestCallFocus() else abandonCallFocus()
            }
            "ACTION_END_CALL" -> {
                abandonCallFocus()
                // Focus is dropped before the call is ended so music focus handling is not left
                // with the voice request.
                WebViewHolder.endCall(applicationContext)
            }
        }
        // Every start command, whatever its action, reposts the notification and calls
        // startForeground through updateNotification.
        updateNotification()
        return START_STICKY
    }

    private fun updateNotification() {
        // A call takes precedence: media details are not shown until CallState.active clears and
        // this runs again.
        if (CallState.active) {
            showCallNotification()
            return
        }
        val notificationPosition = estimatePosition()
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(currentAlbumArt)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSubText(currentArtist)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setContentIntent(mainActivityPendingIntent())
            .setOnlyAlertOnce(true)
            .setOngoing(isPlaying)
            .setSilent(true)
            .addAction(android.R.drawable.ic_media_previous, "Previous", servicePendingIntent(1, "ACTION_PREVIOUS"))
            .addAction(
                if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (isPlaying) "Pause" else "Play",
                servicePendingIntent(if (isPlaying) 2 else 3, if (isPlaying) "ACTION_PAUSE" else "ACTION_PLAY")
            )
            .addAction(android.R.drawable.ic_media_next, "Next", servicePendingIntent(4, "ACTION_NEXT"))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession.sessionToken)
            )

        // setProgress takes Int values, so only durations from 1 ms up to Int.MAX_VALUE are shown
        // and an unknown duration hides the bar.
        if (currentDurationMs in 1L..Int.MAX_VALUE.toLong()) {
            builder.setProgress(
                currentDurationMs.toInt(),
                notificationPosition.coerceIn(0L, currentDurationMs).toInt(),
                false
            )
        }

        startForegroundSafely(builder.build())
    }

    /**
     * Uses the same notification ID, so it replaces the media notification rather than adding a
     * second one.
     */
    private fun showCallNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Vibe Omix call")
            .setContentText("Call in progress - tap to return")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(mainActivityPendingIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "End call", servicePendingIntent(5, "ACTION_END_CALL"))
            .build()
        startForegroundSafely(notification)
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    // During a call, add microphone/camera types only when the matching permission is held.
    private fun foregroundTypes(): Int {
        // Foreground service types are not passed below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0
        }

        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && CallState.active) {
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            // The camera type is added only for video calls.
            if (CallState.video && hasPermission(Manifest.permission.CAMERA)) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
        }
        return types
    }

    /**
     * The first attempt uses all types from foregroundTypes; if it throws, a second attempt uses
     * media playback alone, and if that also throws the exception is dropped and nothing else
     * happens.
     */
    private fun startForegroundSafely(notification: Notification) {
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundTypes())
        } catch (_: Exception) {
            try {
                val fallbackTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                } else {
                    0
                }
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fallbackTypes)
            } catch (_: Exception) {
            }
        }
    }

    private fun requestCallFocus() {
        // Below Android O, or with a request already stored, nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || callFocusRequest != null) return
        try {
            val manager = getSystemService(AudioManager::class.java) ?: return
            // Transient gain with voice communication attributes; the change listener ignores
            // every focus change.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener { }
                .build()
            manager.requestAudioFocus(request)
            // The request is stored whatever requestAudioFocus returned, so abandonCallFocus later
            // releases it.
            callFocusRequest = request
        } catch (_: Throwable) {
        }
    }

    private fun abandonCallFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        callFocusRequest?.let {
            try {
                getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(it)
            } catch (_: Throwable) {
            }
            // Cleared even if abandoning threw, so a later call can request focus again.
            callFocusRequest = null
        }
    }

    /**
     * Each button gets its own request code so its PendingIntent is kept apart from the others;
     * immutable because the intent is fully built here.
     */
    private fun servicePendingIntent(requestCode: Int, action: String): PendingIntent {
        return PendingIntent.getService(
            this,
            requestCode,
            Intent(this, AudioService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun mainActivityPendingIntent(): PendingIntent {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        val intent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        return PendingIntent.getActivity(
            this,
            10,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Vibe Omix Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Vibe Omix music playback controls"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun broadcastAction(action: String) {
        // setPackage limits delivery to receivers in this app.
        val intent = Intent("VIBE_MEDIA_ACTION")
            .setPackage(packageName)
            .putExtra("ACTION", action)
        sendBroadcast(intent)
    }

    private fun broadcastSeek(positionMs: Long) {
        val intent = Intent("VIBE_MEDIA_SEEK_TO")
            .setPackage(packageName)
            .putExtra("POSITION_MS", positionMs)
        // The position is in milliseconds, already clamped by onSeekTo.
        sendBroadcast(intent)
    }

    private fun downloadArtworkAsync(urlString: String) {
        // Runs off the main thread with 8 s connect and read timeouts. Any failure leaves the
        // current art unchanged and forgets the URL, so a later update with it fetches it again.
        thread(name = "vibe-artwork") {
            var connection: HttpURLConnection? = null
            try {
                // A URL that is not HTTP or HTTPS fails this cast and lands in the catch like any
                // other error.
                connection = URL(urlString).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.useCaches = true
                connection.inputStream.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    // This off-main check skips posting a result for a URL that has already been
                    // replaced.
                    if (bitmap != null && urlString == currentCoverUrl) {
                        mainHandler.post {
                            // Checked again on the main thread, because another update can replace
                            // the URL between the post and this run, or the service can be destroyed.
                            if (destroyed || urlString != currentCoverUrl) return@post
                            currentAlbumArt = bitmap
                            persistState()
                            updateMetadata()
                            updateNotification()
                        }
                    }
                }
            } catch (_: Throwable) {
                // Only clears if the cache still names this URL, so a failure does not erase a
                // newer download's URL.
                mainHandler.post { if (cachedCoverUrl == urlString) cachedCoverUrl = "" }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * apply writes asynchronously; the bitmap and lastPositionUpdateElapsed are not saved.
     */
    private fun persistState() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(KEY_TITLE, currentTitle)
            .putString(KEY_ARTIST, currentArtist)
            .putString(KEY_COVER, currentCoverUrl)
            .putLong(KEY_POSITION, currentPositionMs)
            .putLong(KEY_DURATION, currentDurationMs)
            .putBoolean(KEY_PLAYING, isPlaying)
            .apply()
    }

    private fun restoreState() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // A missing or blank stored title or artist falls back to its default.
        currentTitle = prefs.getString(KEY_TITLE, DEFAULT_TITLE)?.trim().orEmpty().ifBlank { DEFAULT_TITLE }
        currentArtist = prefs.getString(KEY_ARTIST, DEFAULT_ARTIST)?.trim().orEmpty().ifBlank { DEFAULT_ARTIST }
        currentCoverUrl = prefs.getString(KEY_COVER, "")?.trim().orEmpty()
        currentPositionMs = prefs.getLong(KEY_POSITION, 0L).coerceAtLeast(0L)
        currentDurationMs = prefs.getLong(KEY_DURATION, 0L).coerceAtLeast(0L)
        isPlaying = prefs.getBoolean(KEY_PLAYING, false)
        // The clock restarts at creation, so a restored playing state estimates position from
        // service creation, not from when the state was saved.
        lastPositionUpdateElapsed = SystemClock.elapsedRealtime()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the task away stops the service unless a call is in progress.
        if (!CallState.active) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Set before anything else so that artwork results already posted see it and return.
        destroyed = true
        abandonCallFocus()
        try {
            // Wrapped because unregistering a receiver that is not registered throws.
            unregisterReceiver(metadataReceiver)
        } catch (_: Throwable) {
        }
        // State is saved before the session is released, keeping the last position for the next
        // onCreate.
        persistState()
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "vibe_audio_channel"
        private const val NOTIFICATION_ID = 1
        /**
         * PREFS names the preferences file; the KEY constants below are its entries, read back by
         * restoreState.
         */
        private const val PREFS = "vibe_media_notification"
        private const val KEY_TITLE = "title"
        private const val KEY_ARTIST = "artist"
        private const val KEY_COVER = "cover"
        private const val KEY_POSITION = "position_ms"
        private const val KEY_DURATION = "duration_ms"
        private const val KEY_PLAYING = "playing"
        private const val DEFAULT_TITLE = "Vibe Omix"
        private const val DEFAULT_ARTIST = "Select a song to start playing"
    }
}
