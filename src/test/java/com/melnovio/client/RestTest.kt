/*
 * Checks lifecycle behaviour: a reload only after a long enough stop, logging through the pixel
 * event bridge, the toast from a long click on the version label, and cleanup on destroy. The
 * reload test steps the controller through pause, stop, restart and resume, moving lastStopTime
 * back to fake the time spent away.
 */
package com.melnovio.client

import android.widget.TextView
import com.dewecg.wewe2971.mbjok.R
import engine.CoreState
import events.EventsLogger
import events.SdkJsInterface
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import utils.AppState

class RestTest : AppTestBase() {
    @Test
    fun reloadsOnlyAfterTenMinutesAway() {
        val controller = launch()
        val web = shadowOf(controller.get().webView)
        val reloads = web.reloadInvocations
        controller.pause().stop()
        // 540 000 ms is nine minutes, so no reload is expected; 660 000 ms below is eleven
        // minutes, so exactly one reload is.
        controller.get().lastStopTime -= 540_000
        controller.restart().resume()
        assertEquals(reloads, web.reloadInvocations)
        controller.pause().stop()
        controller.get().lastStopTime -= 660_000
        controller.restart().resume()
        assertEquals(reloads + 1, web.reloadInvocations)
    }

    @Test
    fun pixelEventVersionToastAndDestroyCleanUp() {
        val controller = launch()
        val activity = controller.get()
        // sendEvent's event name and its JSON parameters must appear together in one EventsLogger
        // log message.
        val pixel = shadowOf(activity.webView).getJavascriptInterface("fbmq_000000000000000") as SdkJsInterface
        pixel.sendEvent("px1", "Purchase", "{\"value\":3}")
        assertTrue(ShadowLog.getLogsForTag(EventsLogger.TAG).any { it.msg.contains("Purchase {\"value\":3}") })
        activity.currentUrl = "https://www.example.com/?_ti="
        activity.findViewById<TextView>(R.id.tv_version).performLongClick()
        assertEquals("site: 1001\nurl: https://www.example.com/?_ti=", ShadowToast.getTextOfLatestToast())
        // Giving CoreState.instance any object lets the test see that destroy clears it to null
        // and drops the activity from AppState.activities.
        CoreState.instance = Any()
        controller.destroy()
        assertNull(CoreState.instance)
        assertTrue(activity !in AppState.activities.items)
    }
}
