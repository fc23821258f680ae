package com.calnonex.omix

import android.net.Uri

object PushRouter {
    /**
     * The trimmed link when it is an http or https URL with a host, else null (blank, javascript:,
     * intent:, file: and the like).
     */
    fun sanitizeUrl(raw: String?): String? {
        val url = raw?.trim().orEmpty()
        val uri = Uri.parse(url)
        val web = uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)
        return url.takeIf { web && !uri.host.isNullOrEmpty() }
    }
}
