/*
 * Routes named actions from the page to registered ActionHandlers and sends each answer back as
 * JavaScript. dispatch looks the handler up by name and passes an answer lambda that quotes the
 * action and result into a window.jsBridgeCallback call. ActionHandler picks its behaviour from an
 * integer code: finish all tracked activities, run a passkey registration or sign-in through
 * CredentialManager, read the clipboard, or set the status bar colour. GeeTokenHandler overrides
 * handle to store and return a token in shared preferences.
 */
package bridge

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.webkit.WebView
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.melnovio.client.CCAppClient
import org.json.JSONObject
import utils.AppState
import utils.PrefsHelper

// the page's jsBridge: actions run on the main thread and answer window.jsBridgeCallback(action, result)
class Bridge {
    /**
     * Must be set before any dispatched block runs, because that block dereferences it with !! and
     * treats its context as the Activity.
     */
    @JvmField var target: WebView? = null
    /**
     * Keyed by action name. Registering the same name again replaces the earlier handler.
     */
    private val handlers = HashMap<String, ActionHandler>()

    fun register(action: String, handler: ActionHandler) {
        handlers[action] = handler
    }

    /**
     * Called from the JavaScript interface thread. Posting to the main handler moves both the
     * handler and evaluateJavascript onto the main thread, as WebView requires. An unregistered
     * action is dropped with no answer.
     */
    fun dispatch(action: String, data: String?) {
        CCAppClient.mainHandler.post {
            val webView = target!!
            // JSONObject.quote escapes both strings, e.g. action GEE_TOKEN with result gee-1
            // becomes window.jsBridgeCallback("GEE_TOKEN","gee-1").
            handlers[action]?.handle(webView.context as Activity, action, data) { result ->
                webView.evaluateJavascript("window.jsBridgeCallback(" + JSONObject.quote(action) + "," + JSONObject.quote(result) + ")", null)
            }
        }
    }

    companion object {
        /**
         * Shared instance through which JsBridge.postMessage dispatches.
         */
        @JvmField val binding = Bridge()
    }
}

/**
 * The code chooses the branch in handle; codes other than 0 to 3 do nothing.
 */
open class ActionHandler(private val action: Int) {
    open fun handle(activity: Activity, name: String, data: String?, answer: (String) -> Unit) {
        when (action) {
            // The list is copied while holding the lock, and each activity is then finished
            // outside it, so changes to the list cannot disturb the loop.
            0 -> synchronized(AppState.activities) { AppState.activities.items.toList() }.forEach { it.finish() }
            // Only synchronous failures are caught here, such as null data or a malformed request.
            // Asynchronous errors arrive through the callbacks in passKey.
            1 -> try {
                passKey(activity, name, data!!, answer)
            } catch (e: Exception) {
                // Answers a JSON object whose error field holds the exception's text.
                answer(JSONObject().put("error", e.toString()).toString())
            }
            2 -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // An empty clipboard, or a first item with no text, answers the empty string.
                answer(clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: "")
            }
            // Takes colours such as #123456 or #AARRGGBB, and sends no answer back to the page.
            3 -> activity.window.statusBarColor = Color.parseColor(data)
        }
    }

    /**
     * The action name chooses the flow. PASS_KEY_REG registers a new credential; any other name
     * signs in with an existing one. The request JSON goes unchanged into the request object, and
     * both callbacks run on the activity's main executor.
     */
    private fun passKey(activity: Activity, name: String, request: String, answer: (String) -> Unit) {
        val manager = CredentialManager.create(activity)
        // Errors answer a JSON object with the exception type under error and its message under
        // message.
        val error = { type: String, message: CharSequence? -> answer(JSONObject().put("error", type).put("message", message).toString()) }
        if (name == "PASS_KEY_REG") {
            manager.createCredentialAsync(activity, CreatePublicKeyCredentialRequest(request), null, activity.mainExecutor,
                object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(result: CreateCredentialResponse) =
                        answer((result as CreatePublicKeyCredentialResponse).registrationResponseJson)

                    override fun onError(e: CreateCredentialException) = error(e.type, e.errorMessage)
                })
        } else {
            manager.getCredentialAsync(activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(request))), null, activity.mainExecutor,
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) =
                        answer((result.credential as PublicKeyCredential).authenticationResponseJson)

                    override fun onError(e: GetCredentialException) = error(e.type, e.errorMessage)
                })
        }
    }
}

/**
 * The code -1 matches no branch of the base when, so this override is the whole behaviour.
 */
class GeeTokenHandler : ActionHandler(-1) {
    override fun handle(activity: Activity, name: String, data: String?, answer: (String) -> Unit) {
        val prefs = PrefsHelper.getPrefs()
        // Null or empty data reads without writing, so the page can fetch the stored token by
        // posting an empty value.
        if (!TextUtils.isEmpty(data)) prefs.edit().putString("gee_token", data).apply()
        // apply() updates the in-memory preferences at once, so a value written just above is what
        // this read returns.
        answer(prefs.getString("gee_token", "")!!)
    }
}
