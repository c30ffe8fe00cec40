/*
 * Uses a local HTTP server to check both download paths. A redirect ending in .apk leads to the
 * install-permission flow and one DownloadManager request; any other file opens in the browser.
 * The download is then completed to check the installer launch and the 100% progress text.
 */
package com.melnovio.client

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

class DownloadTest : AppTestBase() {
    @Test
    fun apkUpdateAndOtherDownloads() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // /latest redirects to /app.apk. The final response is application/octet-stream, so
            // the APK is recognised by its path, not its type.
            val redirect = it.requestURI.path == "/latest"
            if (redirect) it.responseHeaders.add("Location", "/app.apk")
            it.responseHeaders.add("Content-Type", if (redirect) "text/html" else "application/octet-stream")
            // A length of -1 sends headers with no body.
            it.sendResponseHeaders(if (redirect) 302 else 200, -1)
            it.close()
        }
        server.start()
        val base = "http://127.0.0.1:" + server.address.port
        val activity = launch().get()
        val download = shadowOf(activity.webView).downloadListener
        download.onDownloadStart("$base/latest", "", "", "", 0)
        // Waits for the HEAD request to resolve and the permission flow to begin.
        waitUntil { activity.permissions.isNotEmpty() }
        val settings = shadowOf(activity).nextStartedActivityForResult
        // The screen is started for result with code 10086.
        assertEquals(10086, settings.requestCode)
        assertEquals("$base/app.apk", activity.downloadUrl)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The result is delivered twice; a later assertion proves only one download request is
        // queued.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        download.onDownloadStart("$base/file.zip", "", "", "", 0)
        waitUntil { shadowOf(activity).nextStartedActivity?.dataString == "$base/file.zip" }
        server.stop(0)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val task = activity.downloadTask!!
        waitUntil { activity.startPageView!!.visibility == View.VISIBLE }

        // Marks the queued request finished at 10 of 10 bytes, so the poller reports 100%.
        shadowOf(manager.getRequest(task.downloadId)).apply { status = DownloadManager.STATUS_SUCCESSFUL; totalSize = 10; bytesSoFar = 10 }
        // The broadcast carries the task's id, so DownloadCompleteReceiver marks the task complete
        // and starts the installer.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, task.downloadId))
        waitUntil { !task.running && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        // Calling again after completion opens the installer without queuing a second request.
        activity.startApkDownload()
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        assertEquals(1, manager.requestCount)
        waitUntil { events.SharedState.tracker.state.text == "100%" }
    }
}
