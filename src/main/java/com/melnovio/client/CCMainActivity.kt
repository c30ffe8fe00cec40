/*
 * Hosts the app's site in a full-screen WebView and connects the page to native features:
 * third-party login results, image and file choosing, camera access for the page, APK download and
 * install, and named bridge actions. onCreate builds the view stack, configures the web view,
 * registers JavaScript interfaces and bridge handlers, and adds the activity to a shared list that
 * onDestroy removes it from. Answers from other screens come back through onActivityResult, keyed
 * by request code, which either evaluates JavaScript in the page or hands the result to a
 * registered callback. Fields such as uploadMessageArray, pendingImageUrl and
 * pendingPermissionRequest hold a request until its later answer arrives. Popup windows opened by
 * the page are stacked on rootLayout above the main web view, and back navigation closes them
 * first.
 */
package com.melnovio.client

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.app.DownloadCompleteReceiver
import androidx.appcompat.widget.DownloadProgressTask
import androidx.appcompat.widget.ImageSaveTask
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import bridge.ActionHandler
import bridge.Bridge
import bridge.GeeTokenHandler

import callbacks.ResultCallbackRegistry

import com.adjust.sdk.Adjust
import com.adjust.sdk.webbridge.AdjustBridge
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.util.Base64Utils
import com.linecorp.linesdk.auth.LineLoginResult
import com.zing.zalo.zalosdk.oauth.ZaloSDK

import compat.ReceiverHelper

import cores.Cores

import engine.CoreState

import events.EventsLogger
import events.SdkJsInterface
import events.SharedState

import handlers.TaskCallback

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Arrays

import kotlin.text.Charsets

import logging.LogUtil

import org.json.JSONException
import org.json.JSONObject

import platform.LogBehavior
import platform.SdkLogger
import platform.SdkSettings

import progress.ProgressRunnable

import safety.CrashGuard

import utils.AppInfo
import utils.AppState
import utils.Binding
import utils.DownloadState
import utils.ImageSaver
import utils.OssStore
import utils.PermissionListener
import utils.PrefsHelper
import utils.UrlPool

import web.JsResultCallback

import work.InitTask
import work.UrlRequest

class CCMainActivity : BaseActivity(), PermissionListener, DownloadListener {
   lateinit var webView: SpWebView
   lateinit var rootLayout: RelativeLayout
   @JvmField var helper: ActivityHelper? = null
   @JvmField var startPageView: View? = null
   @JvmField var downloadTask: ApkDownloader? = null
   /**
    * File chooser callbacks are kept here until request 888 returns; each is set back to null once
    * it is answered, so the page gets a single reply.
    */
   @JvmField var uploadMessage: ValueCallback<Uri>? = null
   @JvmField var uploadMessageArray: ValueCallback<Array<Uri>>? = null
   /**
    * Stays empty until updateTrackingUrl builds the entry url; that method treats empty as "not
    * built yet".
    */
   @JvmField var currentUrl: String = ""
   /**
    * Image waiting to be saved until storage permission comes back under request 1001.
    */
   @JvmField var pendingImageUrl: String = ""
   @JvmField val permissions = ArrayList<String>()
   /**
    * Camera request from the page, answered when the permission result for request 1002 arrives.
    */
   @JvmField var pendingPermissionRequest: PermissionRequest? = null
   /**
    * Written in onStop and after a reload; onResume compares the clock against it. Because it
    * starts at 0, the first onResume always reloads.
    */
   @JvmField var lastStopTime: Long = 0
   /**
    * startApkDownload does nothing while this is empty.
    */
   @JvmField var downloadUrl = ""
   @JvmField var siteCode: String? = null
   @JvmField var trackingEnabled = false
   @JvmField var refreshPending = false
   /**
    * A single shared instance, so scheduleRunnable can find or remove a copy that is already
    * queued.
    */
   @JvmField val delayedRunnable = MainTask(this, 4)

   /**
    * Only the two storage permissions are logged; any other name, including the marker strings
    * sent by requestAppPermissions, is ignored.
    */
   override fun onPermissionResult(permission: String, isOpen: Boolean) {
      if ("android.permission.READ_EXTERNAL_STORAGE" == permission) {
         LogUtil.debug("fxHou", "READ_EXTERNAL_STORAGE授权结果：" + isOpen);
      } else if ("android.permission.WRITE_EXTERNAL_STORAGE" == permission) {
         LogUtil.debug("fxHou", "WRITE_EXTERNAL_STORAGE授权结果：" + isOpen);
      }
   }

    /**
     * Builds a JSON snapshot of the site setup for the page. The stored "configData" string is
     * parsed again each call, so an empty or malformed value, or any missing key, makes JSONObject
     * throw the declared JSONException. The inner object is stored as a string, so the caller gets
     * configData already serialized. With org.json, putting a null value removes the key, so a
     * null siteCode or an unknown domain leaves that key out.
     */
    @Throws(JSONException::class)
    fun buildSiteConfig(domain: String?): JSONObject {
        val res = JSONObject()
        res.put("siteCode", siteCode)
        res.put("getSiteCode", SiteConfig.getSiteCode())
        res.put("currentWebDomain", domain)
        res.put("currentOssUrl", OssStore.shared.urls.get(domain))
        val configJson = PrefsHelper.getPrefs().getString("configData", "")!!
        val cfgObj = JSONObject(configJson)
        val cd = JSONObject()
        cd.put("oss_domain", cfgObj.get("oss_domain").toString())
        cd.put("lobby_domain", cfgObj.get("lobby_domain").toString())
        cd.put("ma_domain", cfgObj.get("ma_domain").toString())
        cd.put("siteCode", cfgObj.get("siteCode").toString())
        cd.put("oss_url", cfgObj.get("oss_url").toString())
        res.put("configData", cd.toString())
        return res
    }

   // Builds the entry url, or rebuilds it once new tracking parameters have arrived
   fun updateTrackingUrl() {
      // The whole method is a no-op until tracking is enabled.
      if (this.trackingEnabled) {
         // Locking on the activity keeps two threads from building or rewriting currentUrl at
         // once.
         synchronized(this) {
            if (TextUtils.isEmpty(this.currentUrl)) {
               var url = "";
               val domains = SiteConfig.domains;
               // The first configured domain wins; the url pool is used only when no domain is
               // set, and removeAt takes that url out so it is not handed out again.
               if (!domains.isEmpty()) {
                  url = domains[0];
               }
               if (!UrlPool.getInstance().urls.isEmpty() && TextUtils.isEmpty(url)) {
                  url = UrlPool.getInstance().urls.removeAt(0);
               }

               // With neither source available currentUrl stays empty, and a later call tries
               // again.
               if (!TextUtils.isEmpty(url)) {
                  this.currentUrl = url + TrackingParams.getInstance().buildQuery();
                  this.runOnUiThread(UiTask(0, this));
               }
            } else {
               // A rebuild happens when any tracking id is known but its marker is missing from
               // the url. adid and deviceAdid both test for "&adid=", so either one being present
               // satisfies both checks.
               if (!TextUtils.isEmpty(TrackingParams.getInstance().fbclid) && !this.currentUrl.contains("&fbclid=")
                  || !TextUtils.isEmpty(TrackingParams.getInstance().clickId) && !this.currentUrl.contains("&click_id=")
                  || !TextUtils.isEmpty(TrackingParams.getInstance().ttclid) && !this.currentUrl.contains("&ttclid=")
                  || !TextUtils.isEmpty(TrackingParams.getInstance().adid) && !this.currentUrl.contains("&adid=")
                  || !TextUtils.isEmpty(TrackingParams.getInstance().deviceAdid) && !this.currentUrl.contains("&adid=")) {
                  val oldUrl = this.currentUrl;
                  this.currentUrl = oldUrl.substring(0, oldUrl.indexOf("/?")) + TrackingParams.getInstance().buildQuery();
                  this.refreshPending = false;
                  this.runOnUiThread(MainTask(this, 5));
               }
            }
         }
      }
   }

   /**
    * Checks each listed permission, asks for the denied ones in one batch, and then turns to the
    * APK download. On API 26 and above, the download waits until the app may install packages.
    */
   fun requestAppPermissions() {
      this.permissions.add("android.permission.INTERNET");
      val permissionDeniedList = ArrayList<String>();
      for (permission in this.permissions) {
         val checkSelfPermission = ContextCompat.checkSelfPermission(this, permission);
         if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            this.onPermissionResult(permission, true);
         } else if (checkSelfPermission == PackageManager.PERMISSION_DENIED) {
            permissionDeniedList.add(permission);
         } else {
            this.onPermissionResult("Unknown_result", false);
         }
      }

      if (permissionDeniedList.size != 0) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No branch in onRequestPermissionsResult matches 65535, so this batch is not followed
            // up there.
            ActivityCompat.requestPermissions(this, permissionDeniedList.toTypedArray<String>(), 65535)
         } else {
            // Runtime permissions do not exist below API 23, so a marker name is reported as
            // granted.
            this.onPermissionResult("Below_VERSION_M", true)
         }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         val canRequestPackageInstalls = this.packageManager.canRequestPackageInstalls();
         if (!canRequestPackageInstalls) {
            val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.getPackageName()));
            // The answer arrives as request 10086 in onActivityResult, which calls
            // startApkDownload whatever the user chose.
            this.startActivityForResult(intent, 10086);
         } else {
            this.startApkDownload();
         }
      } else {
         this.startApkDownload();
      }
   }

   @Keep
   inner class CustomWebChromeClient : WebChromeClient() {
      @SuppressLint("SetJavaScriptEnabled")
      public override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
         val newWebView = WebView(this@CCMainActivity);
         val settings = newWebView.getSettings();
         settings.setJavaScriptEnabled(true);
         newWebView.setDownloadListener(this@CCMainActivity);
         settings.setDomStorageEnabled(true);
         newWebView.setWebViewClient(PopupWebViewClient(this))
         newWebView.setWebChromeClient(PopupChromeClient(this));
         AdjustBridge.registerAndGetInstance(this@CCMainActivity.getApplication(), newWebView);
         newWebView.setLayoutParams(RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
         rootLayout.addView(newWebView);
         // The new view has to be placed in the transport before the message is sent, or the
         // page's window.open gets no target.
         val transport = resultMsg.obj as WebView.WebViewTransport;
         transport.setWebView(newWebView);
         resultMsg.sendToTarget();
         return true;
      }

      /**
       * The request is stored first so a later permission result can answer it. Only the first
       * resource is examined, and only camera capture is handled; other requests get no answer
       * from this method.
       */
      public override fun onPermissionRequest(request: PermissionRequest) {
         pendingPermissionRequest = request;
         LogUtil.debug("MainActivity", "onPermissionRequest:" + Arrays.toString(request.getResources()));
         if (request.getResources().size == 0) {
            return;
         }

         if ("android.webkit.resource.VIDEO_CAPTURE" == request.getResources().get(0)) {
            val hasCameraPermission = ContextCompat.checkSelfPermission(this@CCMainActivity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission) {
                this@CCMainActivity.runOnUiThread { request.grant(request.getResources()) };
            } else {
                // The result comes back under request 1002 in onRequestPermissionsResult, which
                // grants or denies pendingPermissionRequest.
                ActivityCompat.requestPermissions(this@CCMainActivity, arrayOf<String>("android.permission.CAMERA"), 1002);
            }
         }
      }

      /**
       * Returning true takes ownership of the callback, which onActivityResult must then call once
       * for request 888.
       */
      public override fun onShowFileChooser(
         webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams
      ): Boolean {
         uploadMessageArray = filePathCallback
         openImageChooser(this@CCMainActivity)
         return true
      }

      /**
       * These overloads are not overrides; some WebView versions look them up by name and pass a
       * single-Uri callback.
       */
      public fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
         uploadMessage = uploadMsg
         openImageChooser(this@CCMainActivity)
      }

      public fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
         uploadMessage = uploadMsg
         openImageChooser(this@CCMainActivity)
      }

      @Suppress("VIRTUAL_MEMBER_HIDDEN") // hidden in android-all, absent from the public SDK
      public fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
         uploadMessage = uploadMsg
         openImageChooser(this@CCMainActivity)
      }

      /**
       * Publishes the percentage to the shared tracker. When onCreate has bound a listener, the
       * label update is posted to the UI thread, because this callback may run elsewhere.
       */
      public override fun onProgressChanged(view: WebView?, newProgress: Int) {
         super.onProgressChanged(view, newProgress);
         val tracker = SharedState.tracker;
         tracker.value = newProgress;
         val binding = tracker.listener;
         if (binding != null) {
            // The cast matches the Binding built in onCreate, whose target is this activity and
            // whose extra is the progress TextView.
            val activity: Activity = binding.target as CCMainActivity;
            val progressText = binding.extra as TextView;
            activity.runOnUiThread(ProgressRunnable(newProgress, 1, progressText));
         }
      }
   }

   /**
    * Request codes are tested in order and the first match wins. Zalo receives every result before
    * that dispatch.
    */
   override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
      super.onActivityResult(requestCode, resultCode, intent);
      LogUtil.debug("MainActivity", "---------requestCode = " + requestCode + "      resultCode = " + resultCode);
      ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, intent);
      if (requestCode == 10001) {
         val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
         LogUtil.debug("MainActivity", "handleGoogleSignInResult:" + task.isSuccessful)
         try {
            if (task.isSuccessful) {
               val account = task.getResult(ApiException::class.java)
               val token = account.getIdToken()
               LogUtil.info("MainActivity", "handleGoogleSignInResult: $token")
               // The ID token is handed to GoogleLoginTask on the UI thread; only a successful
               // task reaches this point.
               this.runOnUiThread(GoogleLoginTask(this, token, 0));
            }
         } catch (e: java.lang.Exception) {
            LogUtil.debug("MainActivity", "handleGoogleSignInResult:error" + e.message)
         }
      } else if (requestCode == 10002) {
         // nothing to do for this request code
      } else if (requestCode == 10003) {
         // A null intent or a missing extra is turned into an error result, so the when below
         // always has a value to branch on.
         val loginResult = if (intent == null) {
            LineLoginResult.b("Callback intent is null")
         } else intent.getParcelableExtra<LineLoginResult>("authentication_result")
            ?: LineLoginResult.b("Authentication result is not found.")

         // Ordinal 0 passes the token to the page as login type 6, ordinal 1 is logged as a
         // cancel, and any other value is logged as a failure.
         when (loginResult.a.ordinal) {
            0 -> {
               val javascriptExpression = "javascript:window.SpeedPackageThirdLoginCallback({type:" + 6 + ",payload:{access_token:'" + loginResult.d!!.a + "'}})"
               webView.evaluateJavascript(javascriptExpression, JsCallback(0))
            }
            1 -> LogUtil.debug("LINE_ERROR", "LINE Login Canceled by user.")
            else -> {
               LogUtil.debug("LINE_ERROR", "Login FAILED!")
               LogUtil.debug("LINE_ERROR", loginResult.i.toString())
            }
         }
      } else if (requestCode == 888) {
         // A picked file counts only when the chooser returned RESULT_OK with data.
         var selectedFileUri = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.getData();

         if (selectedFileUri != null) {
            // A multi-file callback with a real pick receives the parsed result and the method
            // returns; otherwise both pending callbacks are told null or the single Uri, so
            // neither is left waiting. For example, cancelling the chooser sends null to whichever
            // callback is set.
            if (uploadMessageArray != null) {
                uploadMessageArray!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
               uploadMessageArray = null;
               return;
            }
         }

         if (uploadMessageArray != null) {
             uploadMessageArray!!.onReceiveValue(null);
            uploadMessageArray = null;
         }

         if (uploadMessage != null) {
             uploadMessage!!.onReceiveValue(selectedFileUri);
            uploadMessage = null;
         }
      } else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
         // Checking isInitialized avoids the exception lateinit would throw if this result arrives
         // before onCreate set the web view.
         if (!this::webView.isInitialized) {
            return;
         }

         LogUtil.info("MainActivity", "---------下分成功-----");
         webView.evaluateJavascript("javascript:window.closeGame()", JsCallback(1));
      } else if (requestCode == 10086) {
         // Runs after the install-sources settings screen, whatever its result; startApkDownload
         // itself returns early while downloadUrl is empty.
         this.startApkDownload();
      } else if (requestCode == 10006 && resultCode == Activity.RESULT_OK) {
         // The intent is required here. The decoded text is inserted unquoted, so it must already
         // be a valid JavaScript value, such as a quoted string.
         val googleid = intent!!.getStringExtra("data");
         val decoded = String(Base64Utils.decode(googleid ?: ""), Charsets.UTF_8)
         val javascriptExpression  = "javascript:window.SpeedPackageThirdLoginCallback({type:" + 3 + ",payload:{access_token:" + decoded + "}})";
         webView.evaluateJavascript(javascriptExpression, JsResultCallback(0));
      }  else {
         // Other codes go to registered callbacks: per-registry entries first, then static entries
         // read under their lock. An unknown code, or a null registry, is dropped silently.
         val registry = CallbackHolder.registry
         if (registry != null) {
            val callback = registry.callbacks.get(requestCode)
            if (callback == null) {
               val staticCallback = synchronized(ResultCallbackRegistry.LOCK) {
                  ResultCallbackRegistry.staticCallbacks.get(requestCode)
               }

                staticCallback?.onActivityResult(resultCode, intent)
            } else {
                callback.onActivityResult(resultCode, intent)
            }
         }
      }
   }

   override fun onBackPressed() {
      // Children beyond the first two are popups from onCreateWindow. With children [start page,
      // main web view, popup], the count is 3, so the popup is handled first.
      if (rootLayout.childCount > 2) { // start page and main WebView come first
         val childAt = rootLayout.getChildAt(rootLayout.childCount - 1)
         if (childAt is WebView) {
            if (childAt.canGoBack()) {
               childAt.goBack()
               return
            }
            // A popup with no history left is closed instead of leaving the screen.
            rootLayout.removeViewAt(rootLayout.childCount - 1)
            return
         }
      }
      if (webView.canGoBack()) {
         webView.goBack()
      } else {
         super.onBackPressed()
      }
   }

   /**
    * Handles three cases. A PNG data url is saved on a worker thread by a lazily created
    * ImageSaver. A blob url is read inside the page and sent back through the "Android" interface.
    * Any other url only logs to the page console.
    */
   fun handleImageUrl(src: String) {
      if (src.startsWith("data:image/png;base64,")) {
         if (ImageSaver.instance == null) {
            synchronized(ImageSaver::class.java) {
               // Checked again inside the lock so two threads cannot both create the saver.
               if (ImageSaver.instance == null) {
                  ImageSaver.instance = ImageSaver()
               }
            }
         }
         val saver = ImageSaver.instance
         Thread(ImageSaveTask(saver, src, this, 6)).start()
      } else {
         try {

            // Blob urls can only be read by the page that made them, so the script runs there,
            // turns the blob into a data url, and passes it to getBase64FromBlobData.
            val javaScriptCode = if(src.startsWith("blob")){
                "javascript: " +
                        "var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '"+ src +"', true);" +
                        "xhr.setRequestHeader('Content-type','image/gif');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobFile = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobFile);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();"
            }else{
                "javascript: console.log('It is not a Blob URL');"
            }
            webView.loadUrl(javaScriptCode);
         } catch (e: Exception) {
            e.printStackTrace()
         }
      }
   }

   /**
    * Reuses an existing task when it can: a running task is left alone, and a finished one is
    * installed instead of downloading again. A new download starts only when downloadUrl is set.
    */
   fun startApkDownload() {
      val currentTask  = downloadTask
      if(currentTask != null){
         if(currentTask.running){
            return
         }
         if(currentTask.completed){
            currentTask.install(this)
            return
         }
      }
      val context = CCAppClient.appContext

      // If the label lookup throws, the notification title falls back to an empty string.
      var appName = ""
      try {
         appName = context.applicationInfo.loadLabel(context.packageManager).toString()
      } catch (e: Exception) {
         e.printStackTrace()
      }
      if(!TextUtils.isEmpty(downloadUrl)){
         downloadTask = ApkDownloader()
         downloadTask!!.url=downloadUrl
         val request = DownloadManager.Request(Uri.parse(downloadTask!!.url))
         request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
         request.setVisibleInDownloadsUi(true)
         request.setTitle(appName)
         request.setDescription("")
         // The destination is a fixed file name in the app's external downloads folder, so each
         // download targets the same path.
         val folder = File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "titleStr")
         val fileUri = Uri.fromFile(folder)
         request.setDestinationUri(fileUri)
         downloadTask!!.downloadManager = this.getSystemService("download") as DownloadManager
         // The id returned by enqueue identifies this download to the progress thread and the
         // completion receiver.
         downloadTask!!.downloadId = downloadTask!!.downloadManager.enqueue(request)
         downloadTask!!.completed=false
         Thread(DownloadProgressTask(9, downloadTask!!,this)).start()
         downloadTask!!.showProgress()
         val task = downloadTask!!
         val filter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
         val receiver = DownloadCompleteReceiver(4, task)
         // The receiver is stored on the task so onDestroy can unregister it.
         task.receiver = receiver
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverHelper.register(this, receiver, filter)
         } else {
            registerReceiver(receiver, filter)
         }
         CCAppClient.mainHandler.post(MainTask(this, 1))
      }

   }

   protected override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState);
      // Layout inflation comes first because every findViewById below depends on it.
      setContentView(com.dewecg.wewe2971.mbjok.R.layout.activity_main_layout);
      InitTask().start();
      rootLayout = findViewById(com.dewecg.wewe2971.mbjok.R.id.rl_root);
      rootLayout.setPadding(0, 0, 0, 0);

      startPageView = findViewById(com.dewecg.wewe2971.mbjok.R.id.start_page);
      val tvVersion = findViewById<TextView>(com.dewecg.wewe2971.mbjok.R.id.tv_version);
      tvVersion.setText("v" + AppInfo.getVersionName());
      tvVersion.setOnLongClickListener(VersionClickListener());

      // The main web view is appended to rootLayout here; onBackPressed treats any child after the
      // first two as a popup.
      webView = SpWebView(this);
      webView.setLayoutParams(android.widget.RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      rootLayout.addView(webView);

      val settings = webView.getSettings();
      settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
      settings.setDomStorageEnabled(true);
      settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      settings.setAllowContentAccess(true);
      settings.setDatabaseEnabled(true);
      settings.setGeolocationEnabled(true);

      settings.setUseWideViewPort(true);
      settings.setMinimumFontSize(6);
      // Drops the "; wv" token and appends the app version, so version 1.2 ends the agent with "
      // speed/1.2".
      settings.setUserAgentString(settings.getUserAgentString().replace("; wv", "") + " speed/" + AppInfo.getVersionName());
      settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setSupportZoom(false);

      try {
         // Called through reflection, and only to turn file-url universal access off; any failure
         // is printed and setup continues.
         val method = settings.javaClass.getMethod("setAllowUniversalAccessFromFileURLs", Boolean::class.javaPrimitiveType);
         if (method != null) {
            method.invoke(settings, false);
         }
      } catch (e: IllegalArgumentException) {
         e.printStackTrace();
      } catch (e: NoSuchMethodException) {
         e.printStackTrace();
      } catch (e: IllegalAccessException) {
         e.printStackTrace();
      } catch (e: InvocationTargetException) {
         e.printStackTrace();
      }

      webView.setDownloadListener(DownloadHandler(this, 0));
      webView.setWebChromeClient(CustomWebChromeClient());
      webView.setWebViewClient(MainWebViewClient(this, 0));

      webView.getSettings().setTextZoom(100);
      webView.getSettings().setJavaScriptEnabled(true);
      // "Android" is the name the blob script in handleImageUrl calls; "jsBridge" is a separate
      // entry point.
      webView.addJavascriptInterface(AndroidInterface(this), "Android");
      webView.addJavascriptInterface(JsBridge(this), "jsBridge");
      // Both switches are needed for onCreateWindow to be called when the page opens a window.
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setSupportMultipleWindows(true);

      val textView = findViewById<TextView>(com.dewecg.wewe2971.mbjok.R.id.tv_current_progress);
      val tracker = SharedState.tracker;
      // Links the activity and label so onProgressChanged can update it; the label starts from the
      // tracker's current text.
      tracker.listener = Binding(this, textView, 16);
      textView.setText(tracker.state.text);

      AdjustBridge.registerAndGetInstance(getApplication(), webView);

      var majorVersion = 0;
      var minorVersion = 0;
      // The release string is split into major and minor numbers, so "4.1.2" gives 4 and 1 and
      // takes the logging branch, while "13" gives major 13.
      val versionParts = Build.VERSION.RELEASE.split(".");
      if (versionParts.size >= 1) {
         majorVersion = versionParts[0].toInt();
      }
      if (versionParts.size > 1) {
         minorVersion = versionParts[1].toInt();
      }

      if (majorVersion < 4 || (majorVersion == 4 && minorVersion <= 1)) {
         var loggerTag: String? = null;
         // The tag is read only when CrashGuard has not flagged the class; a throw is passed to
         // CrashGuard and the tag stays null.
         if (!CrashGuard.isCrashing(EventsLogger::class.java)) {
            try {
               loggerTag = EventsLogger.TAG;
            } catch (th: Throwable) {
               CrashGuard.handle(EventsLogger::class.java, th);
            }
         }
         SdkLogger.log(
            LogBehavior.DEVELOPER_ERRORS,
            loggerTag,
            "augmentWebView is only available for Android SDK version >= 17 on devices running Android >= 4.2"
         );
      } else {
         // The interface name is "fbmq_" followed by the configured app id.
         webView.addJavascriptInterface(SdkJsInterface(this), "fbmq_" + SdkSettings.getAppId());
      }

      val activityList = AppState.activities;
      // The shared list is changed only while holding its own lock, and onDestroy does the same.
      synchronized(activityList) {
         activityList.items.add(this);
      }

      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

      // Every "s" is removed, so "s1024" becomes "1024".
      siteCode = SiteConfig.getConfigValue(
         CCAppClient.appContext,
         "siteCode"
      ).replace("s", "");
      // The binding is shared state, so it points at whichever activity's web view was bound last.
      val binding = Bridge.binding
      binding.target = webView
      binding.register("READ_CLIPBOARD_TEXT", ActionHandler(2)) //读粘贴板
      binding.register("EXIT_APP", ActionHandler(0)) //退出APP
      binding.register("PASS_KEY_REG", ActionHandler(1))
      binding.register("PASS_KEY_SIGN_IN", ActionHandler(1))
      binding.register("UPDATE_STATUS_BAR_COLOR", ActionHandler(3)) //动态顶部导航栏
      binding.register("GEE_TOKEN", GeeTokenHandler())
         // A deep link's _ti parameter is kept for tracking only when the link has a query and the
         // value is non-empty.
         val uri: Uri? = intent.data
         if (uri != null) {
             val query = uri.query
             if (query != null) {
                 val _ti = uri.getQueryParameter("_ti")
                 LogUtil.debug("MainActivity", "_ti:$_ti")
                 if(!TextUtils.isEmpty(_ti)){
                    TrackingParams.getInstance().ti = _ti
                 }
             }
         }
   }

   /**
    * Both branches check the current permission state instead of grantResults.
    */
   override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == 1001) {
         // API 33 and above use the media-images permission; older versions use external-storage
         // write.
         val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED;
         } else {
            ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
         }

         // The pending image is saved once and then cleared, so a second grant does not save it
         // again.
         if (granted && !TextUtils.isEmpty(pendingImageUrl)) {
            handleImageUrl(pendingImageUrl)
            pendingImageUrl = "";
         }
      } else if (requestCode == 1002 && pendingPermissionRequest != null) {
         if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            pendingPermissionRequest!!.grant(pendingPermissionRequest!!.getResources());
         } else {
             pendingPermissionRequest!!.deny();
         }
      }
   }

   /**
    * Adjust is unregistered before the base teardown.
    */
   protected override fun onDestroy() {
      AdjustBridge.unregister();
      super.onDestroy();
      if (downloadTask != null) {
         // Unregistering the completion receiver keeps it from outliving the activity.
         if (downloadTask!!.receiver != null) {
            unregisterReceiver(downloadTask!!.receiver);
         }
         downloadTask = null;
      }

      val activityList = AppState.activities;
      synchronized(activityList) {
         activityList.items.remove(this);
      }

       // Cores are shut down only when a core instance exists.
       if(CoreState.instance!=null){
           Cores.shutdown();
       }

   }

   /**
    * Popup web views use the activity as their download listener; the main web view uses
    * DownloadHandler. Exceptions from starting the request are only printed.
    */
   public override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
      val downloadHelper = DownloadState.helper
      try {
         UrlRequest().execute(url, TaskCallback(downloadHelper, this, url, 4));
      } catch (e: java.lang.Exception) {
         e.printStackTrace();
      }
   }

   override fun onPause() {
      super.onPause()
      Adjust.onPause()
   }

   /**
    * Adjust is told about the resume before the base class handles it.
    */
   override fun onResume() {
      Adjust.onResume()
      super.onResume();
      // reload the page when the app has been away for more than ten minutes
      if (System.currentTimeMillis() - lastStopTime > 600000L) {
         webView.reload();
         lastStopTime = System.currentTimeMillis();
      }
      // dispatch a synthetic down/cancel touch pair to the web view
      val uptimeMillis = SystemClock.uptimeMillis();
      val eventTime = SystemClock.uptimeMillis() + 100L;
      val downEvent = MotionEvent.obtain(uptimeMillis, eventTime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
      webView.dispatchTouchEvent(downEvent);
      val cancelEvent = MotionEvent.obtain(uptimeMillis + 1000L, eventTime + 1000L, MotionEvent.ACTION_CANCEL, 1.0f, 1.0f, 0);
      webView.dispatchTouchEvent(cancelEvent);
   }

   override fun onStop() {
      super.onStop();
      lastStopTime = System.currentTimeMillis();
   }

   override fun onWindowFocusChanged(hasFocus: Boolean) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
         // Runs on a new thread each time focus returns, so it can run several times.
         Thread(MainTask(this, 2)).start();
      }
   }

   companion object {
      const val DEFAULT_CODE = 0

        @JvmStatic
        fun scheduleRunnable(mainActivity: CCMainActivity, delayed: Boolean) {
            val sdkInt = Build.VERSION.SDK_INT
            val runnable = mainActivity.delayedRunnable
            var delayMillis = 2000L
            if (sdkInt >= Build.VERSION_CODES.Q) {
                val mainThreadHandler = CCAppClient.mainHandler
                if (!mainThreadHandler.hasCallbacks(runnable)) {
                    if (!delayed) {
                        delayMillis = 0L
                    }
                    mainThreadHandler.postDelayed(runnable, delayMillis)
                }
            } else {
                val mainThreadHandler = CCAppClient.mainHandler
                mainThreadHandler.removeCallbacks(runnable)
                if (!delayed) {
                    delayMillis = 0L
                }
                mainThreadHandler.postDelayed(runnable, delayMillis)
            }
        }

        @JvmStatic
        fun openImageChooser(activity: CCMainActivity) {
            val i = Intent("android.intent.action.GET_CONTENT");
            i.addCategory("android.intent.category.OPENABLE");
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "Select Picture"), 888);
        }

        @JvmStatic
        fun onPermissionDenied(context: CCMainActivity, content: String, permissionName: String) {
            val sp = PrefsHelper.getPrefs()
            val times = sp.getInt("key_permission_req_times", 0)
            val shouldShowRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(context, permissionName)
            if (!shouldShowRationale && times != 0) {
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show()
            } else {
                sp.edit().putInt("key_permission_req_times", times + 1).apply()
            }
        }
    }
}
