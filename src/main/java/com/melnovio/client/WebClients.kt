/*
 * WebView pieces for the main activity. A WebView whose long press on an image saves it after a
 * storage permission check. A client that hides the start page when loading finishes and hands
 * non-web schemes to other apps. Popup clients that forward to the activity's chrome client, and a
 * download listener that forwards to the activity.
 */
package com.melnovio.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import logging.LogUtil

class SpWebView(context: Context) : WebView(context) {
    init {
        setOnLongClickListener {
            val result = hitTestResult
            // Returning false for non-image hits lets the default long-press handling run.
            if (result.type != HitTestResult.IMAGE_TYPE && result.type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return@setOnLongClickListener false
            }
            val activity = context as CCMainActivity
            // From Android 13 (TIRAMISU) the media-read permission applies; older versions ask for
            // external storage write.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "android.permission.READ_MEDIA_IMAGES" else "android.permission.WRITE_EXTERNAL_STORAGE"
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                activity.handleImageUrl(result.extra!!)
            } else {
                // Kept so the permission result for request code 1001 can save the image once
                // granted.
                activity.pendingImageUrl = result.extra!!
                ActivityCompat.requestPermissions(activity, arrayOf(permission), 1001)
            }
            true
        }
    }
}

class MainWebViewClient(private val activity: CCMainActivity, private val action: Int) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // Runs after every finished page, including later navigations.
        activity.startPageView?.visibility = View.GONE
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val scheme = request.url.scheme
        // http and https load inside the WebView; any other scheme, such as tel or intent, is
        // offered to an app.
        if (scheme == "http" || scheme == "https") return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: Exception) {
            // With no app to handle it, the link is dropped but still reported as handled.
            LogUtil.debug("MainWebViewClient", "no app for " + request.url)
        }
        return true
    }
}

class PopupWebViewClient(private val chromeClient: CCMainActivity.CustomWebChromeClient) : WebViewClient()

class PopupChromeClient(private val chromeClient: CCMainActivity.CustomWebChromeClient) : WebChromeClient() {
    /**
     * Detaches the closed popup from its parent, if it has one.
     */
    override fun onCloseWindow(window: WebView) {
        (window.parent as ViewGroup?)?.removeView(window)
    }

    /**
     * Popups reuse the main chrome client, so nested windows, permissions and file choosers all
     * follow one path.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message) =
        chromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

    override fun onPermissionRequest(request: PermissionRequest) = chromeClient.onPermissionRequest(request)

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams) =
        chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)
}

class DownloadHandler(private val activity: CCMainActivity, private val action: Int) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) =
        activity.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
}
