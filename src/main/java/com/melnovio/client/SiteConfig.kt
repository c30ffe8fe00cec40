/*
 * Holds the site configuration and lobby domains loaded at start. Also builds a tracking query
 * string from click and advertising identifiers, kept in one shared instance.
 */
package com.melnovio.client

import android.content.Context
import android.text.TextUtils
import com.dewecg.wewe2971.mbjok.R
import org.json.JSONObject

object SiteConfig {
    // the site settings in use: prefs "configData", else the bundled file
    @JvmField var value: JSONObject? = null
    @JvmField var domains: List<String> = emptyList()

    /**
     * Reads and parses the raw resource on every call; nothing is cached.
     */
    fun bundled(context: Context) = JSONObject(context.resources.openRawResource(R.raw.site_config).bufferedReader().readText())

    /**
     * Reads the bundled file rather than value, and throws JSONException when the key is absent.
     */
    fun getConfigValue(context: Context, key: String): String = bundled(context).getString(key)

    /**
     * Empty until InitTask sets value.
     */
    fun getSiteCode(): String = value?.optString("siteCode") ?: ""
}

class TrackingParams {
    @JvmField var ti: String? = ""
    @JvmField var fbclid: String? = null
    @JvmField var clickId: String? = null
    @JvmField var ttclid: String? = null
    @JvmField var adid: String? = null
    @JvmField var deviceAdid: String? = null

    /**
     * Example: ti 7, fbclid a, adid null and deviceAdid g give /?_ti=7&fbclid=a&adid=g. Values are
     * appended without URL encoding.
     */
    fun buildQuery(): String {
        // A null ti is appended as the text null.
        val query = StringBuilder("/?_ti=").append(ti)
        if (!TextUtils.isEmpty(fbclid)) query.append("&fbclid=").append(fbclid)
        if (!TextUtils.isEmpty(clickId)) query.append("&click_id=").append(clickId)
        if (!TextUtils.isEmpty(ttclid)) query.append("&ttclid=").append(ttclid)
        // The Adjust adid wins; the device advertising id is used only when adid is null or empty.
        val id = if (TextUtils.isEmpty(adid)) deviceAdid else adid
        if (!TextUtils.isEmpty(id)) query.append("&adid=").append(id)
        return query.toString()
    }

    companion object {
        /**
         * Single shared instance that MainTask fills and the tests reset.
         */
        private val instance = TrackingParams()

        @JvmStatic
        fun getInstance() = instance
    }
}
