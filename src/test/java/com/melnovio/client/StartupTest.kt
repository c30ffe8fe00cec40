/*
 * Checks how startup picks the site URL. The launch link's _ti parameter carries over into the
 * loaded URL. A domain pool fetched from oss_url is used when the stored config has empty domains.
 * A click_id arriving later in the intent rebuilds the URL. Loading is asynchronous, so each test
 * gives the window focus and then waits with waitUntil until loadedUrl is set.
 */
package com.melnovio.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.dewecg.wewe2971.mbjok.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import utils.PrefsHelper
import java.net.InetSocketAddress

class StartupTest : AppTestBase() {
    @Test
    fun opensAndLoadsSite() {
        // The link's _ti value t42 must come back as the _ti of the site URL, and the start page
        // must stay visible until onPageFinished hides it.
        val controller = launch("https://link.example.com/open?_ti=t42")
        val activity = controller.get()
        controller.windowFocusChanged(true)
        waitUntil { loadedUrl(activity) != null }
        val start = activity.findViewById<View>(R.id.start_page)
        println("version label: " + activity.findViewById<TextView>(R.id.tv_version).text)
        println("progress text: " + activity.findViewById<TextView>(R.id.tv_current_progress).text)
        println("loaded url: " + loadedUrl(activity))
        assertEquals("https://www.example.com/?_ti=t42", loadedUrl(activity))
        assertEquals(View.VISIBLE, start.visibility)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, loadedUrl(activity))
        println("start page shown: " + (start.visibility == View.VISIBLE))
        assertEquals(View.GONE, start.visibility)
    }

    @Test
    fun fallsBackToOssPoolAndRebuildsOnClickId() {
        // A local HTTP server on a free port serves a one-item JSON array at /pool; with the
        // lobby, oss and ma domains empty, the site URL must come from that list, with an empty
        // _ti because the launch has no link.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pool") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("[\"https://pool.example.com\"]".toByteArray()) } }
        server.start()
        val config = """{"siteCode":"s1001","lobby_domain":"","oss_domain":"","ma_domain":"","oss_url":"http://127.0.0.1:${server.address.port}/pool"}"""
        PrefsHelper.getPrefs().edit().putString("configData", config).commit()
        val controller = launch()
        val activity = controller.get()
        controller.windowFocusChanged(true)
        waitUntil { loadedUrl(activity) != null }
        server.stop(0)
        assertEquals("https://pool.example.com/?_ti=", loadedUrl(activity))

        // Losing and regaining focus with a new intent holding click_id c7 must rebuild the URL,
        // appending &click_id=c7 after the existing _ti.
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example.com/?click_id=c7"))
        controller.windowFocusChanged(false).windowFocusChanged(true)
        waitUntil { loadedUrl(activity)!!.contains("click_id") }
        assertEquals("https://pool.example.com/?_ti=&click_id=c7", loadedUrl(activity))
    }
}
