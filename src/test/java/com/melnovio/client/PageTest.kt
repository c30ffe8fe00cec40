/*
 * Exercises the page activity's chrome client under Robolectric: the progress text, popup windows
 * with the back order, file-chooser uploads and camera permission requests. Each test calls
 * launch(), gets the chrome client from the WebView shadow and calls its callbacks directly. It
 * then checks the visible views, the activities started for result, or the answer recorded by a
 * fake request. The upload test puts a proxy into the static WebViewFactory provider field before
 * launching and clears it at the end, so that order matters to other code in the same process.
 */
package com.melnovio.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.dewecg.wewe2971.mbjok.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

class PageTest : AppTestBase() {
    /**
     * A permission request for video capture whose grant or deny only records a word in answer, so
     * a test can read which way the activity decided.
     */
    class Request : PermissionRequest() {
        var answer = ""
        override fun getOrigin(): Uri = Uri.EMPTY
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Fixed chooser parameters: open mode, image types only and no capture.
     */
    class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    @Test
    fun progressShowsAndCarriesOver() {
        val activity = launch().get()
        // Progress is pushed straight into the chrome client; the second launch showing the same
        // 40% means the value must outlive the first activity instance.
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 40)
        assertEquals("40%", activity.findViewById<TextView>(R.id.tv_current_progress).text.toString())
        assertEquals("40%", launch().get().findViewById<TextView>(R.id.tv_current_progress).text.toString())
    }

    @Test
    fun popupOpensClosesAndBackOrder() {
        val activity = launch().get()
        val main = shadowOf(activity.webView)
        // open() asks the main chrome client for a new window with a transport message bound to
        // the main looper, then takes the last child of rootLayout as the popup, so it relies on
        // the popup being added as the newest child.
        fun open(): WebView {
            val message = Message.obtain(Handler(Looper.getMainLooper()))
            message.obj = activity.webView.WebViewTransport()
            main.webChromeClient.onCreateWindow(activity.webView, false, true, message)
            return activity.rootLayout.getChildAt(activity.rootLayout.childCount - 1) as WebView
        }
        val popup = open()
        shadowOf(popup).setCanGoBack(true)
        // Back order: a popup with history goes back first, a popup without history is removed,
        // then the main view goes back, and with nothing left back finishes the activity; a popup
        // closed through its own onCloseWindow is removed as well.
        activity.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        activity.onBackPressed()
        assertNull(popup.parent)
        val second = open()
        shadowOf(second).webChromeClient.onCloseWindow(second)
        assertNull(second.parent)
        main.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, main.goBackInvocations)
        main.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadPickAndCancel() {
        // the WebView engine's parse of a chooser result, which Robolectric lacks
        val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { args -> arrayOf((args[1] as Intent).data) }
        // sProviderInstance is a static field, and the proxy set here answers every provider
        // method with statics; statics answers every method with the intent's data as a
        // one-element array.
        val factory = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance").apply { isAccessible = true }
        factory.set(null, proxy("android.webkit.WebViewFactoryProvider") { statics })
        val activity = launch().get()
        // picked starts as an empty array, not null, so the later assertNull proves the cancel
        // path really called back with null.
        var picked: Array<Uri>? = emptyArray()
        val chrome = shadowOf(activity.webView).webChromeClient
        chrome.onShowFileChooser(activity.webView, { picked = it }, Params())
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser must be started for result with request code 888; the result sent back is
        // turned into a one-element Uri array by the parse the test supplies.
        assertEquals(888, chooser.requestCode)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        assertArrayEquals(arrayOf(Uri.parse("content://media/7")), picked)
        chrome.onShowFileChooser(activity.webView, { picked = it }, Params())
        // A canceled result with no data intent must reach the callback as null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
        var legacy: Uri? = null
        (chrome as CCMainActivity.CustomWebChromeClient).openFileChooser({ legacy = it })
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/8")))
        assertEquals(Uri.parse("content://media/8"), legacy)
        // The static field is set back to null so that later WebView code does not reach the
        // proxy.
        factory.set(null, null)
    }

    /**
     * Builds a dynamic implementation of the named interface in which every method, whatever its
     * name, returns answer(args); a call with no arguments gets an empty array instead of null.
     */
    private fun proxy(name: String, answer: (Array<Any?>) -> Any?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName(name))) { _, _, args -> answer(args ?: emptyArray()) }

    @Test
    fun cameraGrantedOrAsked() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val asked = Request()
        // Without the camera permission, the request is not answered at once but leads to a
        // runtime permission request with code 1002; a result of -1 denies it, while 0 with the
        // permission granted grants it.
        chrome.onPermissionRequest(asked)
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(1002, arrayOf("android.permission.CAMERA"), intArrayOf(-1))
        assertEquals("denied", asked.answer)
        shadowOf(activity.application).grantPermissions("android.permission.CAMERA")
        activity.onRequestPermissionsResult(1002, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        assertEquals("granted", asked.answer)
        // Once the app holds the camera permission, a new request is granted at once without
        // asking.
        val held = Request()
        chrome.onPermissionRequest(held)
        assertEquals("granted", held.answer)
    }
}
