/*
 * Hosts the school site in a WebView and exposes push and payment bridges to its scripts. Requests
 * for the site's root, index page and /static/ paths go first to StaticWeb, and the default client
 * handles them when it returns nothing. Permission prompts are nested, so StaticWeb starts only
 * inside the storage callback. An app update check runs on its own thread.
 */
package com.dordato.zhnf

import android.Manifest
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout

import com.dordato.jpush.Jpusher
import com.dordato.zhnf.wxapi.Payer
import com.ld.android.common.LDWebViewActivity
import com.ld.android.common.LDWebViewClient
import com.ld.android.common.StaticWeb
import com.ld.android.common.Updator
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView

class MainActivity : LDWebViewActivity() {
    /**
     * Lazy, so findViewById runs on first use instead of at construction; toolbar and splash
     * repeat the lookup on each access.
     */
    override val mWebView by lazy {
        findViewById<WebView>(R.id.wv_main)
    }

    override val toolbar
        get() = findViewById<Toolbar>(R.id.activity_main_toolbar)

    override val splash
        get() = findViewById<LinearLayout>(R.id.ll)

    override var url: String = Config.homeUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Page scripts reach these bridges through the global names jpusher and payer.
        mWebView.addJavascriptInterface(Jpusher(this), "jpusher")
        mWebView.addJavascriptInterface(Payer(this), "payer")

        mWebView.webViewClient = object : LDWebViewClient(this@MainActivity) {
            override fun shouldInterceptRequest(p0: WebView?, p1: WebResourceRequest?): WebResourceResponse? {
                // The lambda maps a URI on the site host to a local path, or to null for anything
                // else.
                return StaticWeb.intercept(this@MainActivity, p1) { uri ->
                    println("intercept checking: $uri");

                    when {
                        uri.host == Config.siteHost && listOf("/index.html", "/static/").any { uri.path.startsWith(it) } -> uri.path
                        uri.host == Config.siteHost && uri.path == "/" -> "/index.html"
                        else -> null
                    }
                } ?: super.shouldInterceptRequest(p0, p1)
            }
        }

        checkPermission(Manifest.permission.READ_PHONE_STATE, "read phone state") {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "extract_static") {
                StaticWeb.start(this, R.raw.pack, R.raw.ver, Config.static_zip_url, Config.static_ver_url, 300, null, this::goHome) {
                    // Reloading sends the page's requests through the interceptor again.
                    mWebView.reload()
                }
            }
        }

        // Runs off the UI thread so the update check does not block the activity.
        Thread(Updator(this, Config.updateUrl, null, Updator.ask_after_download)).start()
    }
}
