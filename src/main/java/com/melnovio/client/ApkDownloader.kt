/*
 * Carries the state of one APK download (URL, DownloadManager id, and flags shared across threads)
 * and opens the package installer for the downloaded file.
 */
package com.melnovio.client

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ApkDownloader {
    @JvmField var url = ""
    lateinit var downloadManager: DownloadManager
    @JvmField var downloadId = 0L
    /**
     * Volatile because the polling thread and the completion receiver write these flags while
     * other threads read them.
     */
    @Volatile @JvmField var running = false
    @Volatile @JvmField var completed = false
    @JvmField var receiver: BroadcastReceiver? = null

    fun showProgress() {
        running = true
    }

    /**
     * downloadManager must be initialised first. FLAG_GRANT_READ_URI_PERMISSION lets the installer
     * read the content URI, and NEW_TASK permits starting from a receiver's context.
     */
    fun install(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
