package handlers

import android.content.Intent
import android.net.Uri
import android.os.Handler
import com.melnovio.client.CCMainActivity

// what a page download resolved to: an APK becomes the app update, anything else opens in the browser
class TaskCallback(private val helper: Handler, private val activity: CCMainActivity, private val url: String?, private val action: Int) {
    fun onResult(finalUrl: String, contentType: String?) {
        if (contentType == "application/vnd.android.package-archive" || Uri.parse(finalUrl).path.orEmpty().endsWith(".apk")) {
            activity.downloadUrl = finalUrl
            helper.post { activity.requestAppPermissions() }
        } else {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)))
        }
    }
}
