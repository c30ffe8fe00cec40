/*
 * Shows a percentage on the UI thread, writing the same text to the shared tracker and the
 * TextView; 42 shows 42%.
 */
package progress

import android.widget.TextView
import events.SharedState

class ProgressRunnable(private val progress: Int, private val action: Int, private val textView: TextView) : Runnable {
    override fun run() {
        val text = "$progress%"
        SharedState.tracker.state.text = text
        textView.text = text
    }
}
