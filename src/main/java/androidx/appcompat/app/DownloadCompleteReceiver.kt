/*
 * Marks the tracked APK download as finished and starts its install when the system reports that
 * download complete.
 */
package androidx.appcompat.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melnovio.client.ApkDownloader

class DownloadCompleteReceiver(private val action: Int, private val task: ApkDownloader) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts for other downloads, or with no id (read as -1), are ignored, so only this
        // task's own download leads to install.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != task.downloadId) return
        task.completed = true
        task.running = false
        task.install(context)
    }
}
