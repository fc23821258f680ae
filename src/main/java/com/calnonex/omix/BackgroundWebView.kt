package com.calnonex.omix

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * The page goes on playing while the app is in the background: a window that becomes invisible is
 * reported to the WebView as visible. GONE passes as it is.
 */
class BackgroundWebView(context: Context) : WebView(context) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(if (visibility == View.GONE) visibility else View.VISIBLE)
    }
}
