/*
 * One untyped, process-wide slot, reset to null by Cores.shutdown.
 */
package engine

object CoreState {
    @JvmField var instance: Any? = null
}
