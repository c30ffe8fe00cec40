/*
 * Robolectric base for the app tests. Resets shared singletons before each test, launches the main
 * activity with an optional link, and polls the main looper until a condition holds.
 */
package com.melnovio.client

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.*
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import utils.AppState
import utils.UrlPool
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @Before
    fun resetSingletons() {
        // Singletons outlive a test, so without this reset one test's state would leak into the
        // next.
        TrackingParams.getInstance().apply { ti = ""; fbclid = null; clickId = null; ttclid = null; adid = null; deviceAdid = null }
        UrlPool.getInstance().urls.clear()
        AppState.activities.items.clear()
    }

    fun launch(link: String? = null): ActivityController<CCMainActivity> =
        Robolectric.buildActivity(CCMainActivity::class.java, Intent(Intent.ACTION_MAIN, link?.let { Uri.parse(it) })).setup()

    fun waitUntil(check: () -> Boolean) {
        // Up to 300 rounds, each advancing the looper clock three seconds and sleeping 20 ms for
        // background threads, about six seconds of real time before failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * The URL the shadow WebView was last told to load.
     */
    fun loadedUrl(activity: CCMainActivity): String? = shadowOf(activity.webView).lastLoadedUrl
}
