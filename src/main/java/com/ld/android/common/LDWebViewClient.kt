/*
 * Routes a WebView's navigation for an LDWebViewActivity. It shows a progress dialog while pages
 * load, sends app, phone and other special URLs out as intents, and sends ordinary URLs back
 * through main.webViewGoto. Failed HTML page loads are replaced by a bundled network error page,
 * and resource requests are first offered to WebApi.intercept_custom_data_js.
 */
package com.ld.android.common

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View

import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

open class LDWebViewClient(val main: LDWebViewActivity): WebViewClient() {
    private var progressDialog : CustomProgressDialog? = null
    public var prevUrl: String? = ""

    /**
     * The dialog appears only after the splash view is gone; any earlier dialog is dismissed first
     * so two never stack.
     */
    override fun onPageStarted(webView: WebView, s: String, bitmap: Bitmap?) {
        super.onPageStarted(webView, s, bitmap)
        if (main.splash.visibility == View.GONE) {
            progressDialog?.dismiss()
            progressDialog = CustomProgressDialog(main, R.style.progress_dialog)
            progressDialog?.show()
        }
    }

    override fun onPageFinished(webView: WebView, s: String) {
        super.onPageFinished(webView, s)
        progressDialog?.dismiss()
        if (main.showTitle)
            // The toolbar title is copied from the page only when main.showTitle is true.
            main.toolbar.title = webView.title
    }

    /**
     * Always returns true, so the WebView never loads a URL by itself; a null URL, or one
     * containing networkerror in any case, is simply dropped.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.v("urlLoading", url)
        if (url != null && parseScheme(url)) {
            try {
                Log.v("urlLoading", "start alipay")
                // Clearing component and selector and adding BROWSABLE keeps the page's intent URI
                // from naming a specific component.
                val intent = Intent.parseUri (url, Intent.URI_INTENT_SCHEME)
                intent.addCategory("android.intent.category.BROWSABLE")
                intent.component = null
                intent.selector = null
                main.startActivity(intent)
            } catch(e: Exception) {
                Log.e("urlloading", "err", e);
            }
        }  else if (url != null && isTel(url)) {
            var intent = Intent(Intent.ACTION_CALL, Uri.parse(url))
            // checkPermission runs the call at once below Android M, where nothing is asked
            main.checkPermission(android.Manifest.permission.CALL_PHONE, "CALL_PHONE") {
                main.startActivity(intent)
            }
        } else if (url != null && url.startsWith("bdapp://")) {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                main.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("urlloading", "err", e)
            }
        }else if (url != null && !url.contains("networkerror", true)) {
            main.webViewGoto(url)
        }
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // When the WebApi call returns null, the request falls back to the default handling.
        return WebApi.intercept_custom_data_js(main, request) ?: super.shouldInterceptRequest(view, request)
    }

    fun parseScheme(url : String) : Boolean {
        val lower_url = url.toLowerCase()
        return lower_url.contains("platformapi/startapp") || url.startsWith("weixin://")
    }

    fun isTel(url : String) : Boolean {
        val lower_url = url.toLowerCase()
        return lower_url.startsWith("tel:")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // The error page is swapped in only for host lookup, connect and timeout errors on
        // requests whose path ends in .html, in any case. A failed image or script therefore
        // leaves the page alone.
        if (listOf(ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT).contains(error?.errorCode) && request != null) {
            if (request.url?.path?.endsWith(".html", true) == true) {
                main.webViewGoto("file:///android_asset/networkerror.html")
            }
        }
    }
}
