/*
 * Background runnables. One saves a base64 image through ImageSaver. The other polls the
 * DownloadManager row of an APK download, posts percentage text to the UI thread and, once polling
 * stops, clears the downloader's running flag.
 */
package androidx.appcompat.widget

import android.app.Activity
import android.app.DownloadManager
import android.widget.TextView
import com.dewecg.wewe2971.mbjok.R
import com.melnovio.client.ApkDownloader
import progress.ProgressRunnable
import utils.ImageSaver

class ImageSaveTask(private val saver: ImageSaver?, private val src: String, private val activity: Activity, private val action: Int) : Runnable {
    /**
     * Runs ImageSaver.save on whichever thread executes this runnable, and throws if the saver is
     * null.
     */
    override fun run() = saver!!.save(activity, src)
}

// polls the DownloadManager row of an APK download and feeds the progress text until it ends
class DownloadProgressTask(private val action: Int, private val task: ApkDownloader, private val activity: Activity) : Runnable {
    override fun run() {
        val progressText = activity.findViewById<TextView>(R.id.tv_current_progress)
        while (true) {
            val cursor = task.downloadManager.query(DownloadManager.Query().setFilterById(task.downloadId))
            // A missing row, such as an unknown or removed download id, ends polling.
            if (!cursor.moveToFirst()) {
                cursor.close()
                break
            }
            fun column(name: String) = cursor.getLong(cursor.getColumnIndexOrThrow(name))
            val status = column(DownloadManager.COLUMN_STATUS).toInt()
            val total = column(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val done = column(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            cursor.close()
            // Integer percent, truncated: 512 of 1024 bytes gives 50. It is skipped while the
            // total is still unknown or zero, which also avoids dividing by zero.
            if (total > 0) activity.runOnUiThread(ProgressRunnable((done * 100 / total).toInt(), 1, progressText))
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) break
            // Half-second poll interval. This blocks the calling thread, so the runnable must run
            // off the main thread.
            Thread.sleep(500)
        }
        // Reached on every exit from the loop, whether the download succeeded, failed or its row
        // vanished.
        task.running = false
    }
}
