/*
 * Checks that bridge actions answer through window.jsBridgeCallback: clipboard text, status bar
 * colour, the stored token and a passkey error. Then checks the site configuration and that
 * EXIT_APP closes the activity.
 */
package com.melnovio.client

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import utils.OssStore
import utils.PrefsHelper

class BridgeTest : AppTestBase() {
    @Test
    fun actionsAnswerThePage() {
        ShadowServiceManager.setServiceAvailability("credential", false) // no credential provider here
        val activity = launch().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("jsBridge") as JsBridge
        // Waits for an evaluated script naming the action, because dispatch runs later on the main
        // looper.
        fun post(action: String, data: String): String {
            bridge.postMessage(action, data)
            waitUntil { shadowOf(activity.webView).lastEvaluatedJavascript.orEmpty().contains(action) }
            return shadowOf(activity.webView).lastEvaluatedJavascript
        }
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied"))
        assertEquals("window.jsBridgeCallback(\"READ_CLIPBOARD_TEXT\",\"copied\")", post("READ_CLIPBOARD_TEXT", ""))
        bridge.postMessage("UPDATE_STATUS_BAR_COLOR", "#123456")
        waitUntil { activity.window.statusBarColor == Color.rgb(0x12, 0x34, 0x56) }
        assertEquals("window.jsBridgeCallback(\"GEE_TOKEN\",\"gee-1\")", post("GEE_TOKEN", "gee-1"))
        // An empty value must return the token stored by the previous call.
        assertEquals("window.jsBridgeCallback(\"GEE_TOKEN\",\"gee-1\")", post("GEE_TOKEN", ""))
        val passKey = post("PASS_KEY_SIGN_IN", """{"challenge":"Y2hhbGxlbmdl","rpId":"example.com"}""")
        // With the credential service unavailable, the answer carries the provider-configuration
        // error type instead of a credential.
        assertTrue(passKey, passKey.contains("TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION"))

        // InitTask runs on its own thread, so the test waits until the configuration has been
        // saved.
        waitUntil { PrefsHelper.getPrefs().contains("configData") }
        OssStore.shared.urls["https://www.example.com"] = "https://oss.example.com/domains.json"
        val config = JSONObject(bridge.getSiteConfig("https://www.example.com"))
        assertEquals("1001", config.getString("siteCode"))
        assertEquals("s1001", config.getString("getSiteCode"))
        assertEquals("https://oss.example.com/domains.json", config.getString("currentOssUrl"))
        // configData carries the stored configuration as a nested JSON string.
        assertEquals("https://ma.example.com", JSONObject(config.getString("configData")).getString("ma_domain"))
        bridge.postMessage("EXIT_APP", "")
        // EXIT_APP finishes every tracked activity, this one included.
        waitUntil { activity.isFinishing }
    }
}
