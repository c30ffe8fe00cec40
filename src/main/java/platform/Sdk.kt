/*
 * Logs SDK messages at warning level with the behaviour prefixed. Reads the Facebook app id
 * through the application context, which must already be set.
 */
package platform

import android.util.Log
import com.dewecg.wewe2971.mbjok.R
import com.melnovio.client.CCAppClient

enum class LogBehavior { DEVELOPER_ERRORS }

object SdkLogger {
    @JvmStatic
    fun log(behavior: LogBehavior, tag: String?, message: String) {
        Log.w(tag, "$behavior: $message")
    }
}

object SdkSettings {
    @JvmStatic
    fun getAppId(): String = CCAppClient.appContext.getString(R.string.facebook_app_id)
}
