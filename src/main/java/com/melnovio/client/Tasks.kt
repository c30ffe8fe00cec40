/*
 * Runnables driving the main activity. They show the start page, collect click ids and advertising
 * ids, rebuild or reload the current URL, and pass a Google token to the page. A long-press
 * listener shows the site code and URL.
 */
package com.melnovio.client

import android.view.View
import android.webkit.ValueCallback
import android.widget.Toast
import com.adjust.sdk.Adjust
import logging.LogUtil

class MainTask(private val activity: CCMainActivity, private val action: Int) : Runnable {
    override fun run() {
        // Codes other than 1, 2, 4 and 5 do nothing.
        when (action) {
            1 -> activity.startPageView?.visibility = View.VISIBLE
            2 -> {
                activity.trackingEnabled = true
                val params = TrackingParams.getInstance()
                val uri = activity.intent.data
                // getQueryParameter throws on opaque URIs such as mailto:, hence the hierarchical
                // check.
                if (uri != null && uri.isHierarchical) {
                    // A missing parameter keeps any value set earlier.
                    uri.getQueryParameter("fbclid")?.let { params.fbclid = it }
                    uri.getQueryParameter("click_id")?.let { params.clickId = it }
                    uri.getQueryParameter("ttclid")?.let { params.ttclid = it }
                }
                // Scheduled immediately with false, then again with true after each Adjust answer.
                // The two answers may arrive in either order.
                CCMainActivity.scheduleRunnable(activity, false)
                Adjust.getAdid { adid ->
                    params.adid = adid
                    CCMainActivity.scheduleRunnable(activity, true)
                }
                Adjust.getGoogleAdId(activity) { googleAdId ->
                    params.deviceAdid = googleAdId
                    CCMainActivity.scheduleRunnable(activity, true)
                }
            }
            4 -> activity.updateTrackingUrl()
            5 -> activity.webView.loadUrl(activity.currentUrl)
        }
    }
}

class UiTask(private val action: Int, private val activity: CCMainActivity) : Runnable {
    /**
     * The action code is ignored; every run reloads currentUrl.
     */
    override fun run() = activity.webView.loadUrl(activity.currentUrl)
}

class GoogleLoginTask(private val activity: CCMainActivity, private val token: String?, private val action: Int) : Runnable {
    /**
     * A null token is written into the script as the text null.
     */
    override fun run() = activity.webView.evaluateJavascript(
        "javascript:window.SpeedPackageThirdLoginCallback({type:3,payload:{access_token:'$token'}})", JsCallback(action)
    )
}

class JsCallback(private val action: Int) : ValueCallback<String> {
    /**
     * Logs the script's result together with the action code.
     */
    override fun onReceiveValue(value: String?) = LogUtil.debug("JsCallback", "$action: $value")
}

class VersionClickListener : View.OnLongClickListener {
    /**
     * Returning true consumes the long press.
     */
    override fun onLongClick(v: View): Boolean {
        val activity = v.context as CCMainActivity
        Toast.makeText(activity, "site: " + activity.siteCode + "\nurl: " + activity.currentUrl, Toast.LENGTH_LONG).show()
        return true
    }
}
