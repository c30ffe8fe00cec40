/*
 * JavaScript-facing objects for the main activity. AndroidInterface saves images and starts Google
 * or LINE sign-in; JsBridge forwards messages into Bridge and returns site configuration.
 */
package com.melnovio.client

import android.webkit.JavascriptInterface
import callbacks.ResultCallbackRegistry
import com.dewecg.wewe2971.mbjok.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.linecorp.linesdk.auth.LineLoginApi
import bridge.Bridge
import utils.ImageSaver

class AndroidInterface(private val activity: CCMainActivity) {
    /**
     * Interface methods run on the WebView's JavaScript thread, so this file write happens off the
     * main thread.
     */
    @JavascriptInterface
    fun getBase64FromBlobData(data: String) = ImageSaver().save(activity, data)

    @JavascriptInterface
    fun thirdLogin(type: Int) {
        // Only type 3 (Google) and type 6 (LINE) do anything. Their results return under request
        // codes 10001 and 10003.
        when (type) {
            3 -> {
                val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.google_web_client_id)).requestEmail().build()
                activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, 10001)
            }
            6 -> activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, activity.getString(R.string.line_channel_id)), 10003)
        }
    }
}

class JsBridge(private val activity: CCMainActivity) {
    @JavascriptInterface
    fun postMessage(action: String, data: String?) = Bridge.binding.dispatch(action, data)

    /**
     * Returned as a string, because the JavaScript bridge passes strings rather than JSON objects.
     */
    @JavascriptInterface
    fun getSiteConfig(domain: String?) = activity.buildSiteConfig(domain).toString()
}

object CallbackHolder {
    @JvmField val registry: ResultCallbackRegistry? = ResultCallbackRegistry()
}
