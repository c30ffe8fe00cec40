/*
 * Remembers each class that has crashed and logs its throwable. In the shown code, entries are
 * never removed.
 */
package safety

import android.util.Log

object CrashGuard {
    private val crashing = HashSet<Class<*>>()

    @JvmStatic
    fun isCrashing(cls: Class<*>) = cls in crashing

    @JvmStatic
    fun handle(cls: Class<*>, throwable: Throwable) {
        crashing.add(cls)
        Log.e("CrashGuard", cls.name, throwable)
    }
}
