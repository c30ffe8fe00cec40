/*
 * Checks image saving. A long press on an image requests the media permission; a denial saves
 * nothing; a grant writes the decoded bytes to Pictures and shows a toast. A blob URL is handed to
 * a page script, whose base64 answer is saved through AndroidInterface.
 */
package com.melnovio.client

import android.os.Environment
import android.util.Base64
import android.webkit.WebView.HitTestResult
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

class ImageTest : AppTestBase() {
    @Test
    fun longPressSavesImageAfterPermissionAndBlobHandOff() {
        val activity = launch().get()
        val bytes = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2)
        val src = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        fun saved() = pictures.listFiles().orEmpty()
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, src))
        shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView)
        // The permission is not yet granted, so the long press stores the URL and requests code
        // 1001.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        // A denied result (-1) must leave the folder empty.
        activity.onRequestPermissionsResult(1001, arrayOf("android.permission.READ_MEDIA_IMAGES"), intArrayOf(-1))
        assertEquals(0, saved().size)
        // Granting in the shadow application makes the permission check pass as well as the
        // reported result.
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        activity.onRequestPermissionsResult(1001, arrayOf("android.permission.READ_MEDIA_IMAGES"), intArrayOf(0))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertArrayEquals(bytes, saved().single().readBytes())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to " + pictures))

        activity.handleImageUrl("blob:https://www.example.com/img")
        // Blob URLs are not fetched directly; a script is loaded that reads the blob and calls
        // back with base64.
        assertTrue(loadedUrl(activity)!!.contains("Android.getBase64FromBlobData(base64data)"))
        (shadowOf(activity.webView).getJavascriptInterface("Android") as AndroidInterface).getBase64FromBlobData(src)
        // Calling the interface as that script would writes a second, separately named file.
        assertEquals(2, saved().size)
    }
}
