/*
 * Start-up and lookup work on background threads. InitTask reads the saved or bundled
 * configuration, publishes it in SiteConfig, loads the OSS domain list into UrlPool and OssStore,
 * and reschedules each open main activity. UrlRequest resolves a URL and passes the result to
 * TaskCallback.
 */
package work

import com.melnovio.client.CCAppClient
import com.melnovio.client.CCMainActivity
import com.melnovio.client.SiteConfig
import handlers.TaskCallback
import logging.LogUtil
import org.json.JSONArray
import org.json.JSONObject
import utils.AppState
import utils.OssStore
import utils.PrefsHelper
import utils.UrlPool
import java.net.HttpURLConnection
import java.net.URL

// loads the site settings and the OSS domain pool, then schedules the entry url
class InitTask : Thread() {
    override fun run() {
        val prefs = PrefsHelper.getPrefs()
        val saved = prefs.getString("configData", null)
        val config = if (saved == null) SiteConfig.bundled(CCAppClient.appContext) else JSONObject(saved)
        // Saved even when read from preferences, so after the first run the saved copy is used and
        // the bundled file is no longer read.
        prefs.edit().putString("configData", config.toString()).apply()
        SiteConfig.value = config
        // Example: a.com,,b.com gives a.com and b.com. Blank parts are dropped, but entries are
        // not trimmed.
        SiteConfig.domains = config.optString("lobby_domain").split(",").filter { it.isNotBlank() }
        // Throws if oss_url is missing, which ends the thread before the try below.
        val ossUrl = config.getString("oss_url")
        try {
            // A network or JSON failure leaves the pool unchanged and skips rescheduling.
            val pool = JSONArray(URL(ossUrl).readText())
            for (i in 0 until pool.length()) {
                UrlPool.getInstance().urls.add(pool.getString(i))
                // Each domain maps to the list URL it came from, so a domain can be traced back to
                // its source.
                OssStore.shared.urls[pool.getString(i)] = ossUrl
            }
            // Snapshot taken under the lock, then each activity is scheduled outside it.
            synchronized(AppState.activities) { AppState.activities.items.toList() }.forEach { CCMainActivity.scheduleRunnable(it, false) }
        } catch (e: Exception) {
            LogUtil.debug("InitTask", "OSS domains from $ossUrl failed: $e")
        }
    }
}

// HEAD request on a background thread, redirects followed; hands on the final url and its content type
class UrlRequest {
    fun execute(url: String?, callback: TaskCallback) {
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                // Reading responseCode sends the request and follows same-protocol redirects;
                // connection.url is then the final address.
                connection.responseCode
                // onResult runs on this worker thread.
                callback.onResult(connection.url.toString(), connection.contentType)
                connection.disconnect()
            } catch (e: Exception) {
                // On failure the callback is never called.
                LogUtil.debug("UrlRequest", "HEAD $url failed: $e")
            }
        }.start()
    }
}
