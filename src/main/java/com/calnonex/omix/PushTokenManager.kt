/*
 * Keeps an installation id in private shared preferences and sends register, unregister and
 * call-decline JSON POSTs that carry the web session cookie. Every request runs on one shared
 * background thread, so requests go out in the order they were submitted. Sync skips the request
 * when a SHA-256 signature of the id and cookie matches the one stored after the last 2xx
 * register, and a 2xx unregister deletes that signature so the next sync sends again.
 * storeInstallationId must have run first, or sync and unregister return without doing anything.
 */
package com.calnonex.omix

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PushTokenManager {
    private const val PREFS = "vibe_push"
    private const val KEY_FID = "firebase_installation_id"
    private const val KEY_LAST_SYNC_SIGNATURE = "last_sync_signature"
    private const val REGISTER_ENDPOINT = "https://music-app.example/api/push/register"
    private const val UNREGISTER_ENDPOINT = "https://music-app.example/api/push/unregister"

    /**
     * One worker thread runs the tasks one at a time, so an unregister queued after a sync is sent
     * after that sync has finished.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun storeInstallationId(context: Context, installationId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FID, installationId)
            .apply()
    }

    fun getInstallationId(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FID, null)
    }

    /**
     * Returns at once when no id is stored; the cookie read, hashing and network call all happen
     * on the worker thread.
     */
    fun syncInstallation(context: Context) {
        val appContext = context.applicationContext
        val installationId = getInstallationId(appContext) ?: return

        executor.execute {
            val cookie = getCookie()
            // The cookie is part of the signature, so a different session cookie causes a new
            // register; a null cookie hashes as an empty suffix, e.g. "abc|".
            val signature = sha256("$installationId|${cookie.orEmpty()}")
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Skip the request when this installation/cookie pair was already registered.
            if (prefs.getString(KEY_LAST_SYNC_SIGNATURE, null) == signature) return@execute

            val body = """
                {
                  "installation_id":"${escape(installationId)}",
                  "platform":"android",
                  "package":"${escape("com.calnonex.omix")}",
                  "app_version":"${escape("1.0")}"
                }
            """.trimIndent()

            // A null status (the request threw) and a non-2xx status both leave the stored
            // signature as it was, so the next sync sends the request again.
            val status = postJson(REGISTER_ENDPOINT, cookie, body) ?: return@execute
            if (status in 200..299) {
                prefs.edit().putString(KEY_LAST_SYNC_SIGNATURE, signature).apply()
            }
        }
    }

    fun unregisterFromAccount(context: Context) {
        val appContext = context.applicationContext
        val installationId = getInstallationId(appContext) ?: return

        executor.execute {
            val cookie = getCookie()
            val body = """
                {
                  "installation_id":"${escape(installationId)}",
                  "platform":"android"
                }
            """.trimIndent()

            val status = postJson(UNREGISTER_ENDPOINT, cookie, body) ?: return@execute
            // Clearing the signature means a later sync with the same id and cookie is not
            // skipped.
            if (status in 200..299) {
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_LAST_SYNC_SIGNATURE)
                    .apply()
            }
        }
    }

    /**
     * The response status is ignored, and onDone runs on the worker thread in finally, so it is
     * called even when the request throws.
     */
    fun declineCall(context: Context, url: String, callId: String, onDone: () -> Unit = {}) {
        executor.execute {
            try {
                val cookie = getCookie()
                val body = "{\"call_id\":\"${escape(callId)}\",\"action\":\"reject\"}"
                postJson(url, cookie, body)
            } finally {
                onDone()
            }
        }
    }

    /**
     * Returns null instead of throwing when the cookie lookup fails.
     */
    private fun getCookie(): String? {
        return runCatching { CookieManager.getInstance().getCookie("https://music-app.example/") }.getOrNull()
    }

    /**
     * Returns the HTTP status, including 4xx and 5xx codes, or null when any step throws.
     */
    private fun postJson(endpoint: String, cookie: String?, body: String): Int? {
        return runCatching {
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Origin", "https://music-app.example")
                setRequestProperty("Referer", "https://music-app.example/")
                setRequestProperty("X-VibeOmix-App", "android")
                setRequestProperty("X-VibeOmix-App-Version", "1.0")
                // The Cookie header is sent only when a non-blank cookie exists.
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            connection.disconnect()
            status
        }.getOrNull()
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
     * doubled again; for example a"b becomes a\"b.
     */
    private fun escape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    /**
     * Produces 64 lowercase hex characters, two per byte, and falls back to the string hash code
     * when the digest cannot be created.
     */
    private fun sha256(value: String): String {
        return runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault(value.hashCode().toString())
    }
}
