/*
 * Clears the shared instance held in CoreState.
 */
package cores

import engine.CoreState

object Cores {
    @JvmStatic
    fun shutdown() {
        CoreState.instance = null
    }
}
