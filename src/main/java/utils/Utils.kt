/*
 * Small process-wide holders and helpers: app version, the list of open main activities, the
 * preferences file, a main-thread handler and shared URL pools. ImageSaver decodes a base64 data
 * URL into a PNG file in the public Pictures folder and confirms with a toast.
 */
package utils

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.util.Base64
import android.widget.Toast
import com.melnovio.client.CCAppClient
import com.melnovio.client.CCMainActivity
import java.io.File

interface PermissionListener {
    fun onPermissionResult(permission: String, isOpen: Boolean)
}

object AppInfo {
    /**
     * Uses appContext, so it works only after the Application's onCreate.
     */
    fun getVersionName(): String? = CCAppClient.appContext.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }
}

object AppState {
    class Activities {
        /**
         * Callers lock on the Activities object and copy this list before iterating it.
         */
        @JvmField val items = ArrayList<CCMainActivity>()
    }

    @JvmField val activities = Activities()
}

object PrefsHelper {
    /**
     * Every call returns the same private preferences file, named app.
     */
    fun getPrefs() = CCAppClient.appContext.getSharedPreferences("app", Context.MODE_PRIVATE)
}

object DownloadState {
    @JvmField val helper = CCAppClient.mainHandler
}

class Binding(@JvmField val target: Any, @JvmField val extra: Any, @JvmField val id: Int)

class ProgressText(@JvmField var text: String)

class UrlPool {
    @JvmField val urls = ArrayList<String>()

    companion object {
        private val instance = UrlPool()

        @JvmStatic
        fun getInstance() = instance
    }
}

class OssStore {
    @JvmField val urls = HashMap<String?, String>()

    companion object {
        @JvmField val shared = OssStore()
    }
}

class ImageSaver {
    fun save(context: Activity, dataUrl: String) {
        // substringAfter returns the whole string when the marker is missing, so bare base64 also
        // decodes; data:image/png;base64,AAAA decodes AAAA.
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        // createTempFile adds a random middle part to the name, so repeated saves never overwrite
        // each other.
        val file = File.createTempFile("IMG_", ".png", dir)
        file.writeBytes(bytes)
        // Posted to the UI thread because save may run on a JavaScript or worker thread.
        context.runOnUiThread { Toast.makeText(context, "Saved to " + file.absolutePath, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        @JvmField var instance: ImageSaver? = null
    }
}
