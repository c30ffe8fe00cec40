/*
 * Checks how the activity turns activity results into JavaScript run in its WebView. Third-party
 * login results become a SpeedPackageThirdLoginCallback call, a game result closes the game, and
 * other request codes go to registered ResultCallbacks. Each case starts an activity for result,
 * or expects one to be started, feeds a result back with receiveResult and reads
 * lastEvaluatedJavascript.
 */
package com.melnovio.client

import android.app.Activity
import android.content.Intent
import android.util.Base64
import callbacks.ResultCallback
import callbacks.ResultCallbackRegistry
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.linecorp.linesdk.auth.LineApiResponseCode
import com.linecorp.linesdk.auth.LineCredential
import com.linecorp.linesdk.auth.LineLoginResult
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ResultsTest : AppTestBase() {
    /**
     * Builds the exact script expected, with type and token inserted as they are inside single
     * quotes; for example, login(6, "line-token") gives type:6 and access_token:'line-token'.
     */
    private fun login(type: Int, token: String) = "javascript:window.SpeedPackageThirdLoginCallback({type:$type,payload:{access_token:'$token'}})"

    @Test
    fun thirdPartyLogins() {
        val activity = launch().get()
        val android = shadowOf(activity.webView).getJavascriptInterface("Android") as AndroidInterface
        val web = shadowOf(activity.webView)
        // thirdLogin(3) must start an activity with request code 10001; a canceled result runs no
        // script, so lastEvaluatedJavascript stays null.
        android.thirdLogin(3)
        val google = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10001, google.requestCode)
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_CANCELED, Intent())
        assertNull(web.lastEvaluatedJavascript)
        // The account is built directly so that its token, google-token, is what the callback must
        // pass on to the page under type 3.
        val account = GoogleSignInAccount.zaa("id1", "google-token", "a@example.com", null, null, null, null, 0L, "obf", emptySet<com.google.android.gms.common.api.Scope>())
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertEquals(login(3, "google-token"), web.lastEvaluatedJavascript)

        // Type 6 must start a login with code 10003; a SUCCESS result carrying a credential sends
        // that credential's token to the page as type 6.
        android.thirdLogin(6)
        val line = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10003, line.requestCode)
        val success = LineLoginResult(LineApiResponseCode.SUCCESS, LineCredential("line-token"), null)
        shadowOf(activity).receiveResult(line.intent, Activity.RESULT_OK, Intent().putExtra("authentication_result", success))
        assertEquals(login(6, "line-token"), web.lastEvaluatedJavascript)

        activity.startActivityForResult(Intent("login"), 10006)
        // The data extra is Base64 of text that carries its own quotes: decoded it is 'payload',
        // and the expected script places it after access_token: without adding quotes, giving
        // access_token:'payload' and type 3.
        val data = Base64.encodeToString("'payload'".toByteArray(), Base64.NO_WRAP)
        shadowOf(activity).receiveResult(Intent("login"), Activity.RESULT_OK, Intent().putExtra("data", data))
        assertEquals(login(3, "payload"), web.lastEvaluatedJavascript)
    }

    @Test
    fun otherResults() {
        val activity = launch().get()
        // Request code 1 with RESULT_OK and no data must call window.closeGame().
        activity.startActivityForResult(Intent("game"), 1)
        shadowOf(activity).receiveResult(Intent("game"), Activity.RESULT_OK, null)
        assertEquals("javascript:window.closeGame()", shadowOf(activity.webView).lastEvaluatedJavascript)

        val seen = ArrayList<String>()
        // Code 7 is registered in the instance registry and code 8 in the static one; each
        // callback must get the result code (5 and 6), not the request code, and they must fire in
        // the order the results arrive.
        CallbackHolder.registry!!.callbacks[7] = ResultCallback { code, _ -> seen.add("own $code") }
        ResultCallbackRegistry.staticCallbacks[8] = ResultCallback { code, _ -> seen.add("static $code") }
        activity.startActivityForResult(Intent("seven"), 7)
        activity.startActivityForResult(Intent("eight"), 8)
        shadowOf(activity).receiveResult(Intent("seven"), 5, null)
        shadowOf(activity).receiveResult(Intent("eight"), 6, null)
        assertEquals(listOf("own 5", "static 6"), seen)
    }
}
