/*
 * Hosts a Tencent X5 WebView and connects it to native features. It copies stored cookies for the
 * start host into the WebView before loading and hides a splash view after a delay. It navigates
 * to the URL carried by a local payment-result broadcast, and shows JavaScript alert and confirm
 * as native dialogs. It answers file-chooser requests with a camera shot or a gallery image.
 * Subclasses supply the WebView, start URL, toolbar and splash view. Cookies go round a loop:
 * onCreate loads them from ResourceManager, and onPause reads them back and saves them.
 */
package com.ld.android.common

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import com.ld.android.common.zxing.CaptureActivity
import com.soundcloud.android.crop.Crop
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

import org.json.JSONObject

import java.io.File

import kotlin.concurrent.thread

abstract class LDWebViewActivity : LDActivity() {
    abstract val mWebView: WebView
    abstract var url: String
    abstract val toolbar: Toolbar
    abstract val splash: LinearLayout
    override val file_provider: String
        get() = "${packageName.split(".").last()}.fileprovider"
    /**
     * True only when the activity was started with a non-empty "url" extra; it skips the splash
     * delay.
     */
    var isSubPage = false
    var showTitle = false
    var mPayResultReceiver: BroadcastReceiver? = null
    var menuHelper = MenuHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //是否从外部跳过来
        val url = intent.getStringExtra("url")
        // A null or empty extra keeps the URL the subclass supplies; otherwise the extra replaces
        // it and the page counts as a sub-page.
        if (url != null && url.isNotEmpty()) {
            showTitle = intent.getBooleanExtra("showTitle", false)
            this.url = url
            isSubPage = true
            Log.i("js_api", "at new tab: ${this.url}, show_title: $showTitle")
        }

        val target_url = Uri.parse(this.url)
        ResourceManager(this).load_cookie(target_url.host)?.split("; ")?.forEach { CookieManager.getInstance().setCookie(target_url.scheme + "://" + target_url.host, it) }

        if (!isSubPage) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Runs off the UI thread so the sleep does not block rendering: a top-level page waits
        // 1000 ms, a sub-page closes the splash at once. closeSplash posts its work back to the UI
        // thread.
        thread {
            if (!isSubPage) {
                Thread.sleep(1000)
            }
            closeSplash()
        }

        configToolbar()

        mPayResultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == PAY_RESULT_ACTION) {
                    // The "action" extra holds the URL that the WebView then loads; a broadcast
                    // with no extras throws here.
                    val callBackRef = intent.extras!!.getString("action")
                    webViewGoto(callBackRef)
                }
            }
        }
        val intentFilter = IntentFilter(PAY_RESULT_ACTION)
        LocalBroadcastManager.getInstance(this).registerReceiver(mPayResultReceiver!!, intentFilter)

        val set = mWebView.settings
        set.domStorageEnabled = true
        set.setAppCacheEnabled(false)
        set.allowFileAccess = true
        set.setGeolocationEnabled(true)

        set.useWideViewPort = true
        set.loadWithOverviewMode = true
        set.javaScriptEnabled = true
        // Appends markers a page can read, for example ";AndroidApp=com.ld.shop;AppVer=2.1".
        set.userAgentString += ";AndroidApp=" + packageName + ";AppVer=" + packageManager.getPackageInfo(packageName, 0).versionName
        set.setRenderPriority(WebSettings.RenderPriority.HIGH)
        setAlert(mWebView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean = menuHelper.createMenu(menu)

    /**
     * The menu helper gets the first chance; items it does not handle fall through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = menuHelper.onMenu(item) || super.onOptionsItemSelected(item)

    fun closeSplash() {
        runOnUiThread {
            // Removes fullscreen so the status bar returns once the splash is gone.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            splash.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun configToolbar() {
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setNavigationIcon(R.drawable.ic_revert)
        toolbar.setNavigationOnClickListener { goBack() }
        if (!showTitle) {
            // The action bar stays hidden unless the caller passed showTitle=true; its navigation
            // icon closes the whole activity.
            supportActionBar!!.hide()
        }
    }

    /**
     * Holds the URL most recently passed to webViewGoto.
     */
    var lastUrl: String = ""

    fun goHome() {
        println("home url & referer: $url")
        lastUrl = url
        webViewGoto(url)
    }

    fun webViewGoto(url: String, cusHeaders: MutableMap<String, String>? = null) {
        var headers = cusHeaders ?: mutableMapOf()
        // Referer is set to the target URL itself; a caller-supplied map is changed in place, and
        // any Referer it held is overwritten.
        headers["Referer"] = url
        mWebView.loadUrl(url, headers)
        lastUrl = url
    }


    /**
     * Closes the activity rather than stepping back through WebView history; onBackPressed does
     * the history walk.
     */
    fun goBack() {
        finish()
    }

    fun runJs(code: String) {
        // evaluateJavascript must run on the UI thread, so calls from any thread are posted there;
        // the result is ignored.
        runOnUiThread { mWebView.evaluateJavascript(code) {} }
    }


    fun setAlert(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val builder = AlertDialog.Builder(this@LDWebViewActivity)
                builder.setTitle("提示")
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                // The dialog cannot be dismissed without OK, so the page's blocking alert is
                // always confirmed.
                builder.setCancelable(false)
                builder.create().show()
                return true
            }

            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val builder = AlertDialog.Builder(this@LDWebViewActivity)
                builder.setTitle("确认")
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                builder.setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                builder.create().show()
                return true
            }

            // Returns true to take over the request; the single Uri from selectImage is wrapped
            // into a one-element array, and null becomes an empty array.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                selectImage(ValueCallback {
                    filePathCallback.onReceiveValue(it?.let { arrayOf(it) } ?: arrayOf())
                })
                return true
            }
        }
    }

    override fun onBackPressed() {
        mWebView.evaluateJavascript("onBackPressed && onBackPressed()") {
            // evaluateJavascript hands back a JSON-encoded value, so a page returning the string
            // prevent arrives with quotes. That value cancels the back press. Otherwise WebView
            // history is used first, then the default finish.
            if (it != "\"prevent\"") {
                if (mWebView.canGoBack()) {
                    mWebView.goBack()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPayResultReceiver!!)
        mWebView.removeAllViews()
        mWebView.destroy()
    }

    fun startScanningActivity() {
        val intent = Intent(this, CaptureActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, "scan") { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                // the scanned text is passed as a quoted JS string literal
                mWebView.evaluateJavascript("scanQrCode_callback(" + JSONObject.quote(data!!.extras!!.getString("result")) + ")", null)
            }
        }
    }


    fun selectImage(uploadMsg: ValueCallback<Uri>) {
        val builder = AlertDialog.Builder(this).setOnCancelListener { uploadMsg.onReceiveValue(null) }
        builder.setItems(arrayOf("拍照", "相册")) { _, which ->
            when (which) {
                0 -> openCamera(uploadMsg)
                1 -> chosePic(uploadMsg)
            }
        }
        builder.show()
    }


    fun createTempImageFilePath(): String {
        // Unique per millisecond, for example <external>/jmld_wmp/temp/1234.jpg.
        return "${Environment.getExternalStorageDirectory().path}/jmld_wmp/temp/${System.currentTimeMillis()}.jpg"
    }


    fun compressPicture(path: String): File {
        val userImageFileDir = createTempImageFilePath()
        FileUtils.ensureDirectory(userImageFileDir)
        // Writes a compressed copy of the image at path into a fresh temp file and returns that
        // file.
        return FileUtils.compressFile(path, userImageFileDir)
    }


    private fun openCamera(uploadMsg: ValueCallback<Uri>) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val tempFileName = createTempImageFilePath()
        val outputFile = FileUtils.ensureDirectory(tempFileName)
        // The output file and its URI are prepared before the camera permission check, so they
        // exist even if permission is refused.
        val outputUri = exposeFile(outputFile, captureIntent, false, true)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        checkPermission(Manifest.permission.CAMERA, "takePicture") {
            startActivityForResult(captureIntent, "REQ_CAMERA") { resultCode, _ ->
                if (resultCode != Activity.RESULT_OK) return@startActivityForResult uploadMsg.onReceiveValue(null)
                // The full-size photo is added to the gallery, while the compressed copy is what
                // gets uploaded.
                addImageGallery(tempFileName)
                uploadMsg.onReceiveValue(Uri.fromFile(compressPicture(tempFileName)))
            }
        }
    }


    internal fun addImageGallery(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(path), null, null)
    }

    private fun chosePic(uploadMsg: ValueCallback<Uri>) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        // Only the presence of data is checked, not the result code.
        startActivityForResult(intent, "REQ_CHOOSE") { _, data -> if (data != null) afterChosePic(data, uploadMsg) else uploadMsg.onReceiveValue(null) }
    }

    private fun afterChosePic(returnIntent: Intent, uploadMsg: ValueCallback<Uri>) {
        val destination = Uri.fromFile(File(createTempImageFilePath()))
        // The gallery image is cropped square into a new temp file; that cropped file is delivered
        // without compression.
        val intent = Crop.of(returnIntent.data, destination).asSquare().getIntent(this)
        startActivityForResult(intent, "crop") { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK)
                uploadMsg.onReceiveValue(destination)
            else
                uploadMsg.onReceiveValue(null)
        }
    }

    fun saveCookie() {
        if (CookieManager.getInstance() != null) {
            val target_url = Uri.parse(url)
            // Saves the current cookies for url under its host, then loads them back into the
            // platform android.webkit cookie store, not the X5 one.
            ResourceManager(this).save_cookie(target_url.host, CookieManager.getInstance().getCookie(url))
            ResourceManager(this).load_cookie(target_url.host)?.split("; ")?.forEach { android.webkit.CookieManager.getInstance().setCookie(target_url.scheme + "://" + target_url.host, it) }
        }
    }

    override fun onPause() {
        // Cookies are saved before the pause reaches the base class.
        saveCookie()
        super.onPause()
    }
}
