/*
 * JavaScript interface that logs pixel events and reports a fixed protocol string, plus a shared
 * tracker for load progress text.
 */
package events

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import utils.Binding
import utils.ProgressText

object EventsLogger {
    const val TAG = "EventsLogger"

    /**
     * Only writes an info-level log line; nothing is sent anywhere.
     */
    fun log(pixelId: String?, eventName: String, json: String?) = Log.i(TAG, "pixel $pixelId: $eventName $json")
}

class SdkJsInterface(private val context: Context) {
    @JavascriptInterface
    fun sendEvent(pixelId: String?, eventName: String, jsonString: String?) {
        EventsLogger.log(pixelId, eventName, jsonString)
    }

    /**
     * Fixed protocol identifier returned to the page.
     */
    @JavascriptInterface
    fun getProtocol() = "fbmq-0.1"
}

object SharedState {
    // the page's load progress, its text on the start page, and the screen that shows it
    class Tracker {
        @JvmField var value = 0
        @JvmField var listener: Binding? = null
        /**
         * ProgressRunnable overwrites this text with each new percentage.
         */
        @JvmField var state = ProgressText("")
    }

    @JvmField val tracker = Tracker()
}
