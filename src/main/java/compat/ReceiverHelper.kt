/*
 * Registers a broadcast receiver with RECEIVER_EXPORTED, so it can receive broadcasts sent from
 * outside the app, such as the download manager's.
 */
package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

object ReceiverHelper {
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) =
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
}
