/*
 * Thin wrappers over android.util.Log at debug and info level, passing tag and message through.
 */
package logging

import android.util.Log

object LogUtil {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }
}
