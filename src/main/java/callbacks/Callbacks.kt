/*
 * Holds activity-result callbacks keyed by request code, both per instance and in a shared static
 * map with its own lock object.
 */
package callbacks

import android.content.Intent

fun interface ResultCallback {
    fun onActivityResult(resultCode: Int, intent: Intent?)
}

class ResultCallbackRegistry {
    @JvmField val callbacks = HashMap<Int, ResultCallback>()

    companion object {
        @JvmField val LOCK = Any()
        @JvmField val staticCallbacks = HashMap<Int, ResultCallback>()
    }
}
