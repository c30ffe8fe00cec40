// Stand-in for Adjust's web bridge, which no registry serves: it keeps each WebView it is given
// and hands it a JS interface named AdjustBridge, dropped again by unregister().
package com.adjust.sdk.webbridge

import android.app.Application
import android.webkit.WebView

object AdjustBridge {
    private val webViews = ArrayList<WebView>()

    @JvmStatic
    fun registerAndGetInstance(application: Application, webView: WebView): AdjustBridge {
        webViews.add(webView)
        webView.addJavascriptInterface(this, "AdjustBridge")
        return this
    }

    @JvmStatic
    fun unregister() {
        webViews.forEach { it.removeJavascriptInterface("AdjustBridge") }
        webViews.clear()
    }
}
