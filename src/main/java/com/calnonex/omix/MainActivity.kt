/*
 * Hosts the web app in one WebView and connects it to native media controls, push navigation and
 * call handling. onCreate gets the WebView from WebViewHolder and moves it into the layout, then
 * configures it. A new WebView loads APP_URL and gets the page bridge injected in onPageFinished;
 * a reused one gets it injected at once. Notification taps arrive as intent extras and wait in the
 * pending fields until deliverPendingPush and deliverPendingCallAction hand them to the page. Two
 * broadcast receivers turn media-control actions into script calls on the page. onStop, the
 * delayed exitMediaCheck and onDestroy decide when leaving the app must pause media, release the
 * WebView and stop AudioService.
 */
package com.calnonex.omix

import android.Manifest
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate from WebViewHolder. Callbacks that can run before that point check
     * isInitialized before they touch it.
     */
    private lateinit var webView: WebView

    companion object {
        /**
         * These extras are read back by extractPushUrl. EXTRA_PUSH_URL is checked first, before
         * the "open_url", "url" and "deep_link" keys.
         */
        const val EXTRA_PUSH_TYPE = "push_type"
        const val EXTRA_PUSH_TITLE = "push_title"
        const val EXTRA_PUSH_URL = "push_url"
        /**
         * Request codes that tag permission requests: the batch request in
         * requestHardwarePermissions and the storage request in the download listener.
         */
        private const val REQUEST_HARDWARE = 100
        private const val REQUEST_STORAGE = 101
        /**
         * Loaded into every newly created WebView. isAppOrigin also compares against it when
         * deciding which page permission requests are granted.
         */
        private const val APP_URL = "https://app.example/"

        /**
         * Read by handleCallIntent. A missing call id becomes an empty string, so the page always
         * receives a string.
         */
        const val EXTRA_CALL_ACTION = "call_action"
        const val EXTRA_CALL_ID = "call_id"
    }

    /**
     * Sanitized URL from the launch or new intent. deliverPendingPush clears it before loading it,
     * and null means nothing to open. onPageFinished also checks it to decide whether the call
     * action waits for a later load.
     */
    private var pendingPushUrl: String? = null

    // Call action tapped/answered from a notification, held until the
    // WebView has loaded so it can be delivered to the page.
    private var pendingCallAction: String? = null
    /**
     * Kept non-null so JSONObject.quote always produces a string literal for the page, even when
     * the intent had no id.
     */
    private var pendingCallId: String = ""

    /**
     * Lets onDestroy unregister both receivers only once, and only if onCreate got far enough to
     * register them.
     */
    private var receiverRegistered = false

    /**
     * Posts to the main looper, so exitMediaCheck, and any WebView calls it leads to, run on the
     * UI thread.
     */
    private val exitMediaCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Set once shutdownMediaForAppExit gets past the active-call check. After that onStop posts
     * nothing, and both the check and the shutdown return early for the rest of this instance.
     */
    private var exitMediaShutdownDone = false
    /**
     * Runs 350 ms after onStop. Pressing Home leaves the task in appTasks, so nothing happens.
     * Removing the task from recents, or finishing the activity, triggers shutdownMediaForAppExit.
     * A configuration change is ignored.
     */
    private val exitMediaCheck = Runnable {
        if (isChangingConfigurations || exitMediaShutdownDone) return@Runnable

        val stillOpen = isTaskStillInRecents()
        if (isFinishing || !stillOpen) {
            shutdownMediaForAppExit()
        }
    }

    // Actions coming back from the notification buttons.
    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or an unknown action matches no branch, so nothing runs.
            when (intent?.getStringExtra("ACTION")) {
                "PLAY" -> webView.evaluateJavascript("document.querySelector('#fullPlay')?.click();", null)
                "PAUSE" -> webView.evaluateJavascript(
                    // Click the pause button if present, otherwise fall back to
                    // the play/pause toggle.
                    "var b=document.querySelector('#fullPause'); if(b){b.click();}else{document.querySelector('#fullPlay')?.click();}",
                    null
                )
                "NEXT" -> webView.evaluateJavascript("document.querySelector('#fullNext')?.click();", null)
                "PREVIOUS" -> webView.evaluateJavascript("document.querySelector('#fullPrev')?.click();", null)
            }
        }
    }

    /**
     * Forwards a seek position from the media controls to the page's player.
     */
    private val mediaSeekReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra yields -1, so any negative value counts as no request. The receiver
            // also returns if the WebView is not set yet.
            val positionMs = intent?.getLongExtra("POSITION_MS", -1L) ?: -1L
            if (positionMs < 0L || !::webView.isInitialized) return

            // The position goes in as seconds: 90500 ms becomes 90.5. youtube.seekTo is preferred,
            // called with true as its second argument, and a global seekTo is the fallback. Script
            // errors are swallowed.
            val script = """
                (function(){
                    try {
                        var target = ${positionMs / 1000.0};
                        if (typeof youtube !== 'undefined' && youtube && typeof youtube.seekTo === 'function') {
                            youtube.seekTo(target, true);
                            return;
                        }
                        if (typeof seekTo === 'function') seekTo(target);
                    } catch(e) {}
                })();
            """.trimIndent()
            webView.evaluateJavascript(script, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The WebView lives in WebViewHolder, so a recreation can reattach the
        // same app document instead of reloading it.
        setContentView(R.layout.activity_main)
        // Read on every creation, including a recreation that replays the same intent. The call
        // action below is read only on a fresh launch.
        pendingPushUrl = extractPushUrl(intent)
        // Only replay a notification call action on a fresh launch, not when the
        // activity is recreated with its original intent.
        if (savedInstanceState == null) {
            handleCallIntent(intent)
        }

        // Asks for any missing permissions without waiting for the answer, so the rest of setup
        // runs either way.
        requestHardwarePermissions()

        // Listen for Previous/Play/Pause/Next from the notification buttons.
        ContextCompat.registerReceiver(
            this,
            mediaReceiver,
            IntentFilter("VIBE_MEDIA_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Seek requests from the media controls are forwarded to the page.
        ContextCompat.registerReceiver(
            this,
            mediaSeekReceiver,
            IntentFilter("VIBE_MEDIA_SEEK_TO"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Set only after both registrations, so onDestroy knows both receivers are live.
        receiverRegistered = true

        // Started before the WebView is attached. On O and later it is started as a foreground
        // service, which the platform expects to call startForeground shortly afterwards.
        startAudioService()

        // Reuse the retained WebView or create it on first launch.
        val (backgroundWebView, isNewWebView) = WebViewHolder.get(this)
        webView = backgroundWebView
        (webView.parent as? ViewGroup)?.removeView(webView)
        val container = findViewById<FrameLayout>(R.id.webContainer)
        container.addView(
            webView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // WebView.pauseTimers is process-wide and the shutdown path pauses the WebView, so a
        // reused instance is resumed before use.
        webView.onResume()
        webView.resumeTimers()

        // Clients are reassigned on every creation because they capture this activity instance.
        configureWebView(isNewWebView = isNewWebView)
        initializeFcm()

        // A new WebView gets its bridge and pending deliveries from onPageFinished. A reused one
        // has already finished loading and fires no new onPageFinished, so they run immediately.
        // The window flags in the script stop its timers and hooks from being added twice.
        if (isNewWebView) {
            webView.loadUrl(APP_URL)
        } else {
            // The existing web app is already running. Re-inject the media bridge
            // and deliver any pending notification navigation.
            injectBackgroundAndPushBridge()
            deliverPendingPush()
            deliverPendingCallAction()
        }
    }

    private fun startAudioService() {
        val intent = Intent(this, AudioService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Runs on every creation. Settings and clients are applied each time; the JavaScript interface
     * only when the WebView is new.
     */
    private fun configureWebView(isNewWebView: Boolean) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // The page is loaded over the network, so file and content URLs are turned off.
            allowFileAccess = false
            allowContentAccess = false
        }

        // Add the JavaScript bridge exactly once per WebView instance.
        if (isNewWebView) {
            // A reused WebView keeps the bridge it got when it was created. That bridge holds the
            // application context, not this activity, so it outlives recreation.
            webView.addJavascriptInterface(WebAppBridge(applicationContext), "AndroidBridge")
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grants every requested resource, such as camera or microphone, only to a page
                // whose origin matches APP_URL. Other origins are denied, and a null request is
                // ignored.
                val permissionRequest = request ?: return
                if (isAppOrigin(permissionRequest.origin)) {
                    permissionRequest.grant(permissionRequest.resources)
                } else {
                    permissionRequest.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                filePathCallback?.onReceiveValue(arrayOf(Uri.EMPTY))
                return true
            }
        }

        // Every download is saved to public Downloads as "vibe_omix.apk" with the APK MIME type,
        // whatever the URL serves.
        webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, _, _ ->
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // On P and below, writing to the public directory needs storage permission.
                // Without it the listener asks for it and returns, and the user must start the
                // download again.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_STORAGE
                )
                Toast.makeText(this, "Allow storage permission and tap Download App again.", Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }

            try {
                val fileName = "vibe_omix.apk"
                val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                    setTitle("Vibe Omix")
                    setDescription("Downloading Vibe Omix APK…")
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    setMimeType("application/vnd.android.package-archive")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    if (!userAgent.isNullOrBlank()) {
                        // Passes the WebView's user agent along, so the server sees the same
                        // client that made the page request.
                        addRequestHeader("User-Agent", userAgent)
                    }
                }

                val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                Toast.makeText(this, "Vibe Omix APK download started", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Fires for every completed load, including the push URL loaded by deliverPendingPush.
            // The bridge is therefore injected again into each new document.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                PushTokenManager.syncInstallation(this@MainActivity)
                injectBackgroundAndPushBridge()
                // Captured before deliverPendingPush clears the field. When a push URL is pending,
                // the call action stays pending: the push URL loads 150 ms later, this callback
                // fires again with pendingPushUrl null, and the action is delivered on the new
                // page.
                val hasPendingPush = pendingPushUrl != null
                deliverPendingPush()
                if (!hasPendingPush) {
                    // Answer/Open from a notification is delivered to the page once
                    // its JavaScript bridge exists (skipped for real push URLs).
                    deliverPendingCallAction()
                }
            }
        }

        // CookieManager is a process-wide singleton. Third-party cookies are enabled only for this
        // WebView.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    /**
     * Scheme and host are compared without regard to case, and ports must be equal. An origin with
     * the same scheme and host and no explicit port matches, because both ports parse to -1.
     */
    private fun isAppOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val app = Uri.parse(APP_URL)
        return origin.scheme.equals(app.scheme, ignoreCase = true) &&
            origin.host.equals(app.host, ignoreCase = true) &&
            origin.port == app.port
    }

    private fun initializeFcm() {
        // On success the returned id is stored and then synced. No failure listener is attached,
        // so a failure does nothing here.
        FirebaseMessaging.getInstance().register().addOnSuccessListener { installationId ->
            PushTokenManager.storeInstallationId(this, installationId)
            PushTokenManager.syncInstallation(this)
        }
    }

    /**
     * Injects a script that runs once per document, guarded by window flags. On a second run the
     * defineProperty calls throw, because the first run made those properties non-writable and
     * non-configurable. The try block swallows the error, and the guarded timers, observer and
     * hooks are skipped.
     */
    private fun injectBackgroundAndPushBridge() {
        // The snapshot function takes player time from youtube when it is available: 125.7 seconds
        // becomes m=2, sec=5, shown as "2:05". Metadata from playbackTracks[playbackIndex]
        // overrides the DOM labels, and empty fields fall back to defaults. It runs every 500 ms
        // and whenever the observed nodes change. The call tracker wraps getUserMedia and keeps
        // only streams with a live track. It calls setCallActive only when the key changes, for
        // example from "false|false" to "true|false".
        val script = """
            (function(){
                try {
                    Object.defineProperty(document, 'hidden', {value:false, writable:false});
                    Object.defineProperty(document, 'visibilityState', {value:'visible', writable:false});
                    document.addEventListener('visibilitychange', function(e){ e.stopPropagation(); }, true);
                } catch(e) {}

                function __omixNativeMediaSnapshot() {
                    try {
                        var titleEl = document.getElementById('fullTitle');
                        var artistEl = document.getElementById('fullArtist');
                        var coverEl = document.getElementById('fullCover');
                        var currentEl = document.getElementById('fullCurrent');
                        var durationEl = document.getElementById('fullDuration');

                        var title = titleEl ? String(titleEl.innerText || titleEl.textContent || '').trim() : '';
                        var artist = artistEl ? String(artistEl.innerText || artistEl.textContent || '').trim() : '';
                        var cover = coverEl ? String(coverEl.currentSrc || coverEl.src || '').trim() : '';
                        var current = currentEl ? String(currentEl.innerText || currentEl.textContent || '0:00').trim() : '0:00';
                        var duration = durationEl ? String(durationEl.innerText || durationEl.textContent || '0:00').trim() : '0:00';
                        var playing = false;

                        // Prefer the real player clock over the formatted DOM labels.
                        // This keeps Android's media scrubber synchronized to YouTube's
                        // actual playback time instead of waiting for a UI repaint.
                        try {
                            if (typeof youtube !== 'undefined' && youtube &&
                                typeof youtube.getCurrentTime === 'function') {
                                var ytCurrent = Number(youtube.getCurrentTime());
                                if (Number.isFinite(ytCurrent) && ytCurrent >= 0) {
                                    var m = Math.floor(ytCurrent / 60);
                                    var sec = Math.floor(ytCurrent % 60);
                                    current = m + ':' + String(sec).padStart(2, '0');
                                }
                            }
                            if (typeof youtube !== 'undefined' && youtube &&
                                typeof youtube.getDuration === 'function') {
                                var ytDuration = Number(youtube.getDuration());
                                if (Number.isFinite(ytDuration) && ytDuration > 0) {
                                    var dm = Math.floor(ytDuration / 60);
                                    var ds = Math.floor(ytDuration % 60);
                                    duration = dm + ':' + String(ds).padStart(2, '0');
                                }
                            }
                        } catch(e) {}

                        try {
                            if (typeof isPlaying !== 'undefined') playing = Boolean(isPlaying);
                        } catch(e) {}

                        // Always prefer the active playback track metadata when it is
                        // available. During fast track changes the visible DOM poster can
                        // lag behind the selected song, which previously caused a new
                        // title to be paired with the previous song's poster.
                        try {
                            if (typeof playbackTracks !== 'undefined' && typeof playbackIndex !== 'undefined') {
                                var activeTrack = playbackTracks[playbackIndex];
                                if (activeTrack) {
                                    if (activeTrack.title) title = String(activeTrack.title).trim();
                                    if (activeTrack.artist) artist = String(activeTrack.artist).trim();
                                    if (activeTrack.cover) cover = String(activeTrack.cover).trim();
                                }
                            }
                        } catch(e) {}

                        if (!title) title = 'Vibe Omix';
                        if (!artist) artist = 'Vibe Omix';
                        if (!current) current = '0:00';
                        if (!duration) duration = '0:00';

                        AndroidBridge.updateMediaInfo(title, artist, cover, current, duration, playing);
                    } catch(e) {}
                }

                if (!window.__omixMediaBridgeTimer) {
                    window.__omixMediaBridgeTimer = setInterval(__omixNativeMediaSnapshot, 500);
                    __omixNativeMediaSnapshot();
                }

                if (!window.__omixMediaBridgeObserver) {
                    try {
                        var mediaNodes = ['fullTitle','fullArtist','fullCover','fullCurrent','fullDuration'];
                        var observerTargets = mediaNodes.map(function(id){ return document.getElementById(id); }).filter(Boolean);
                        if (observerTargets.length) {
                            window.__omixMediaBridgeObserver = new MutationObserver(function(){
                                try { __omixNativeMediaSnapshot(); } catch(e) {}
                            });
                            observerTargets.forEach(function(node){
                                window.__omixMediaBridgeObserver.observe(node, {subtree:true, childList:true, characterData:true, attributes:true});
                            });
                        }
                    } catch(e) {}
                }

                // Detect a live call without needing website changes: track every stream handed out
                // by getUserMedia and tell the app while any audio/video track is still live.
                // The app then promotes its foreground service to microphone/camera type, which
                // Android requires for the mic to keep working once the app is minimized.
                if (!window.__omixCallTracker) {
                    window.__omixCallTracker = true;
                    var __omixStreams = [];
                    var __omixCallReport = function() {
                        var audio = false, video = false;
                        __omixStreams = __omixStreams.filter(function(s) {
                            return s.getTracks().some(function(t) { return t.readyState === 'live'; });
                        });
                        __omixStreams.forEach(function(s) {
                            s.getTracks().forEach(function(t) {
                                if (t.readyState !== 'live') return;
                                if (t.kind === 'audio') audio = true;
                                if (t.kind === 'video') video = true;
                            });
                        });
                        var key = audio + '|' + video;
                        if (key !== window.__omixCallKey) {
                            window.__omixCallKey = key;
                            try { AndroidBridge.setCallActive(audio, video); } catch(e) {}
                        }
                    };
                    try {
                        var md = navigator.mediaDevices;
                        if (md && md.getUserMedia) {
                            var origGum = md.getUserMedia.bind(md);
                            md.getUserMedia = function(constraints) {
                                return origGum(constraints).then(function(stream) {
                                    __omixStreams.push(stream);
                                    setTimeout(__omixCallReport, 0);
                                    return stream;
                                });
                            };
                        }
                    } catch(e) {}
                    setInterval(__omixCallReport, 1000);
                    __omixCallReport();
                }

                if (!window.__omixPushSyncTimer) {
                    window.__omixPushSyncTimer = setInterval(function(){
                        try { AndroidBridge.syncPushToken(); } catch(e) {}
                    }, 30000);
                }

                if (!window.__omixPushLogoutHooked) {
                    window.__omixPushLogoutHooked = true;
                    try {
                        var originalFetch = window.fetch;
                        window.fetch = function(input, init) {
                            var target = '';
                            try {
                                target = typeof input === 'string' ? input : (input && input.url ? input.url : '');
                                if (/\/api\/logout(?:[?#]|$)/.test(target)) {
                                    try { AndroidBridge.unregisterPushToken(); } catch(e) {}
                                }
                            } catch(e) {}

                            var result = originalFetch.apply(this, arguments);
                            try {
                                if (/\/api\/auth(?:[?#]|$)/.test(target)) {
                                    result.then(function() {
                                        setTimeout(function(){ try { AndroidBridge.syncPushToken(); } catch(e) {} }, 250);
                                    }).catch(function() {});
                                }
                            } catch(e) {}
                            return result;
                        };
                    } catch(e) {}
                }
            })();
        """.trimIndent()

        // The fetch hook matches a path ending in "/api/logout" or followed by ? or #, so
        // "/api/logout2" does not match. It unregisters the push token before the request goes
        // out. After an "/api/auth" request resolves, it syncs the token 250 ms later. A
        // push-token sync also runs every 30 seconds.
        webView.evaluateJavascript(script, null)
    }


    /**
     * Takes the first non-null extra among the four keys. PushRouter.sanitizeUrl produces the
     * final value, which may be null.
     */
    private fun extractPushUrl(intent: Intent?): String? {
        val raw = intent?.getStringExtra(EXTRA_PUSH_URL)
            ?: intent?.getStringExtra("open_url")
            ?: intent?.getStringExtra("url")
            ?: intent?.getStringExtra("deep_link")
        return PushRouter.sanitizeUrl(raw)
    }

    // Call notification taps carry a call action + call id. Hold them and
    // deliver them to the page once it is ready.
    private fun handleCallIntent(intent: Intent?) {
        // A blank or missing action leaves any earlier pending action in place.
        val action = intent?.getStringExtra(EXTRA_CALL_ACTION)
        if (!action.isNullOrBlank()) {
            pendingCallAction = action
            pendingCallId = intent?.getStringExtra(EXTRA_CALL_ID) ?: ""
            // Dismiss the incoming-call notification once it is tapped.
            runCatching {
                // Wrapped in runCatching, so a failed cancel does not stop the lock-screen
                // handling below.
                NotificationManagerCompat.from(this).cancel(VibeMessagingService.CALL_NOTIFICATION_ID)
            }
            // These window flags exist from API 27. Once set, they stay set for the life of this
            // activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Show above the lock screen and turn the screen on.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
        }
    }

    private fun deliverPendingCallAction() {
        // The pending values are cleared before the WebView check, so an action that arrives
        // before the WebView exists is dropped rather than retried.
        val action = pendingCallAction ?: return
        val callId = pendingCallId
        pendingCallAction = null
        pendingCallId = ""
        if (!::webView.isInitialized) return
        // Expose the action on window, as an event and through an optional callback.
        val script = """
            (function(){
                try {
                    var d = {action: ${JSONObject.quote(action)}, callId: ${JSONObject.quote(callId)}};
                    window.__vibeNativeCallAction = d;
                    window.dispatchEvent(new CustomEvent('vibe-native-call-action', {detail: d}));
                    if (typeof window.onNativeCallAction === 'function') window.onNativeCallAction(d);
                } catch(e) {}
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
    }

    private fun deliverPendingPush() {
        // Cleared first, so each URL is loaded at most once even if onPageFinished runs again.
        val rawUrl = pendingPushUrl ?: return
        pendingPushUrl = null
        if (!::webView.isInitialized) return

        // The load is posted 150 ms later through the WebView and skipped if the activity is
        // finishing or destroyed by then. It replaces the current document and triggers
        // onPageFinished again.
        webView.postDelayed({
            if (!isFinishing && !isDestroyed) {
                webView.loadUrl(rawUrl)
            }
        }, 150)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent)
        // Assigning here replaces any pending URL, including with null when the new intent carries
        // no URL. Only the push is delivered in this method; a call action stored below waits for
        // the next onPageFinished or reused-WebView onCreate.
        pendingPushUrl = extractPushUrl(intent)
        handleCallIntent(intent)
        if (::webView.isInitialized) deliverPendingPush()
    }

    private fun requestHardwarePermissions() {
        // Location and media permissions are always asked for. Notifications are added on TIRAMISU
        // and later, storage on P and earlier. Only missing permissions are requested, in one
        // batch.
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_HARDWARE)
        }
    }

    // Cancel a pending exit check once the activity is visible again.
    override fun onStart() {
        super.onStart()
        // Coming back within 350 ms of onStop cancels the pending check, so playback continues.
        exitMediaCheckHandler.removeCallbacks(exitMediaCheck)
    }

    // Defer the exit decision so isFinishing()/recents state can be evaluated.
    override fun onStop() {
        super.onStop()
        // The existing callback is removed before posting, so at most one check is pending.
        if (isChangingConfigurations || exitMediaShutdownDone) return
        exitMediaCheckHandler.removeCallbacks(exitMediaCheck)
        exitMediaCheckHandler.postDelayed(exitMediaCheck, 350L)
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) {
            // Needed because pauseTimers in the shutdown path affects every WebView in the
            // process.
            webView.onResume()
            webView.resumeTimers()
        }
        // Runs on every resume, in addition to the sync in onPageFinished and the 30-second script
        // timer.
        PushTokenManager.syncInstallation(this)
    }

    // A task-id based check prevents an activity recreation/configuration
    // shutdown from looking like the user left the app.
    private fun isTaskStillInRecents(): Boolean {
        // Looks in appTasks for this activity's taskId. Any error counts as still open, so a
        // failed lookup never shuts media down.
        return try {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            activityManager.appTasks.any { task ->
                task.taskInfo?.taskId == taskId
            }
        } catch (_: Throwable) {
            true
        }
    }

    private fun shutdownMediaForAppExit() {
        // Returns before setting the flag when a call is active. A later onStop or onDestroy can
        // therefore try the shutdown again after the call ends.
        if (exitMediaShutdownDone) return
        exitMediaCheckHandler.removeCallbacks(exitMediaCheck)

        // Keep the session and foreground service alive while a call is active.
        if (CallState.active) return
        exitMediaShutdownDone = true

        if (::webView.isInitialized) {
            try {
                // Clears the snapshot and push-sync timers and disconnects the observer. It then
                // pauses every audio and video element, disables autoplay, and pauses and stops
                // the youtube player. Each step is wrapped so one failure does not skip the rest.
                webView.evaluateJavascript(
                    """
                    (function(){
                        try {
                            if (window.__omixMediaBridgeTimer) {
                                clearInterval(window.__omixMediaBridgeTimer);
                                window.__omixMediaBridgeTimer = null;
                            }
                            if (window.__omixPushSyncTimer) {
                                clearInterval(window.__omixPushSyncTimer);
                                window.__omixPushSyncTimer = null;
                            }
                            if (window.__omixMediaBridgeObserver) {
                                window.__omixMediaBridgeObserver.disconnect();
                                window.__omixMediaBridgeObserver = null;
                            }
                            document.querySelectorAll('audio,video').forEach(function(media){
                                try {
                                    media.pause();
                                    media.autoplay = false;
                                    media.removeAttribute('autoplay');
                                } catch(e) {}
                            });
                            try {
                                if (typeof youtube !== 'undefined' && youtube) {
                                    if (typeof youtube.pauseVideo === 'function') youtube.pauseVideo();
                                    if (typeof youtube.stopVideo === 'function') youtube.stopVideo();
                                }
                            } catch(e) {}
                        } catch(e) {}
                    })();
                    """.trimIndent(),
                    null
                )
            } catch (_: Throwable) {
            }

            // Each call is guarded separately, so a throwing step does not stop the later ones or
            // the service stop.
            try { webView.onPause() } catch (_: Throwable) {}
            try { webView.stopLoading() } catch (_: Throwable) {}
            try { webView.pauseTimers() } catch (_: Throwable) {}

            // Release the retained WebView held by WebViewHolder.
            WebViewHolder.release(applicationContext, true)
        }
        // Runs whether or not the WebView exists, and always after the page-side shutdown.
        runCatching { stopService(Intent(this, AudioService::class.java)) }
    }

    override fun onDestroy() {
        // Uses the same exit rule as exitMediaCheck, so a destroy caused by a configuration change
        // leaves media playing.
        if (!isChangingConfigurations && (isFinishing || !isTaskStillInRecents())) {
            shutdownMediaForAppExit()
        }
        // Called on every destroy with false, after any shutdown release that passed true.
        WebViewHolder.release(applicationContext, false)
        // Both unregisters are wrapped, so one failing does not block the other or
        // super.onDestroy.
        if (receiverRegistered) {
            runCatching { unregisterReceiver(mediaReceiver) }
            runCatching { unregisterReceiver(mediaSeekReceiver) }
            receiverRegistered = false
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Walks back through the web app's own history first. The activity's default back handling
        // runs only when there is no history left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
