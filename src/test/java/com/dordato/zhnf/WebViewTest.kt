/*
 * Checks the main activity's web layer by calling its WebViewClient and WebChromeClient directly
 * with the arguments a WebView would pass. Each effect is then read from the shadow web view,
 * started activities, dialogs or served responses. The tests cover link routing, error pages, the
 * loading dialog and title, native JS dialogs, back handling, and the local server's custom-data
 * script and byte ranges. idle() must follow actions whose effects are posted to the main looper,
 * such as dialog button clicks.
 */
package com.dordato.zhnf

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.widget.TextView
import com.ld.android.common.CustomProgressDialog
import com.ld.android.common.R as CommonR
import com.ld.android.common.WebApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

class WebViewTest : AppTest() {
    private val a = startMain().get()
    private val view = a.mWebView.view as android.webkit.WebView
    /**
     * The client the activity installed; calling it directly plays the WebView's navigation
     * callbacks.
     */
    private val client = web(a).webViewClient

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @Suppress("DEPRECATION")
    @Test
    fun linksOpenOutsideAppsCallOrLoadWithReferer() {
        // Payment app schemes leave the WebView and start an activity with the same URI.
        client.shouldOverrideUrlLoading(view, "weixin://wap/pay?x=1")
        assertEquals("weixin://wap/pay?x=1", shadowOf(a).nextStartedActivity.dataString)
        client.shouldOverrideUrlLoading(view, "alipays://platformapi/startApp?appId=1")
        assertEquals("alipays://platformapi/startApp?appId=1", shadowOf(a).nextStartedActivity.dataString)
        client.shouldOverrideUrlLoading(view, "bdapp://doc/1")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // With activity checking on, Robolectric throws when no app resolves the intent; the
        // client still reports the URL as handled rather than letting the error escape.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view, "bdapp://doc/2")) // no app for it
        shadowOf(app).checkActivities(false)

        // A tel: link does not dial at once: it asks for CALL_PHONE, and only the grant result (0
        // is granted) starts ACTION_CALL with the same number.
        client.shouldOverrideUrlLoading(view, "tel:10086")
        assertNotEquals(Intent.ACTION_CALL, shadowOf(a).nextStartedActivity.action)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions.single())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:10086", call.dataString)

        // Web URLs load in the same view, sending the URL itself as the Referer header.
        client.shouldOverrideUrlLoading(view, "https://school.example/p.html")
        assertEquals("https://school.example/p.html", web(a).lastLoadedUrl)
        assertEquals("https://school.example/p.html", web(a).lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun networkErrorOnAPageShowsTheErrorPage() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the code a failed name lookup reports.
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource such as an image sends the view back to the home URL, while
        // one on a page shows the bundled network error page.
        client.onReceivedError(view, request("https://school.example/logo.png"), error)
        assertEquals(Config.homeUrl, web(a).lastLoadedUrl)
        client.onReceivedError(view, request("https://school.example/p.html"), error)
        assertEquals("file:///android_asset/networkerror.html", web(a).lastLoadedUrl)
    }

    @Test
    fun loadingDialogAndTitle() {
        // With the splash showing, a page start opens no loading dialog.
        a.splash.visibility = View.VISIBLE
        client.onPageStarted(view, "https://school.example/", null)
        assertNull(ShadowDialog.getLatestDialog())
        a.closeSplash() // its own splash thread may have closed it already, before the test opened it

        val tab = startMain(intent = Intent().putExtra("url", "https://school.example/t.html").putExtra("showTitle", true)).get()
        tab.closeSplash()
        idle()
        val tabView = tab.mWebView.view as android.webkit.WebView
        // The dialog shown for another URL is closed once the tab's own URL starts, which opens
        // the loading dialog with its message.
        web(tab).webViewClient.onPageStarted(tabView, "https://school.example/r.html", null)
        val redirected = ShadowDialog.getLatestDialog()
        web(tab).webViewClient.onPageStarted(tabView, "https://school.example/t.html", null)
        assertFalse(redirected.isShowing)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is CustomProgressDialog && loading.isShowing)
        assertEquals("卖力加载中", loading.findViewById<TextView>(CommonR.id.id_tv_loadingmsg).text)
        // Finishing the page closes the dialog and, with showTitle set, copies the page title into
        // the toolbar.
        web(tab).webViewClient.onPageFinished(tabView, "https://school.example/t.html")
        assertFalse(loading.isShowing)
        assertEquals(tab.mWebView.title, tab.toolbar.title)
    }

    /**
     * JsResult hands its outcome to this receiver once confirm or cancel is called: true for
     * confirm, false for cancel.
     */
    private var answer: Boolean? = null
    private fun jsResult() = JsResult { answer = it.result }

    @Test
    fun alertAndConfirmAreNativeDialogs() {
        web(a).webChromeClient.onJsAlert(view, Config.homeUrl, "hello", jsResult())
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("提示", shadowOf(alert).title)
        assertEquals("hello", shadowOf(alert).message)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, answer)

        val confirm = jsResult()
        web(a).webChromeClient.onJsConfirm(view, Config.homeUrl, "sure?", confirm)
        // The negative button of a confirm dialog cancels the result, so the page sees false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(confirm).wasCancelled())
    }

    @Test
    fun backAsksThePageThenGoesBackThenCloses() {
        // Back first evaluates the page's own onBackPressed hook; the value comes back JSON
        // encoded, so the string prevent arrives quoted and keeps the activity open.
        a.onBackPressed()
        assertEquals("onBackPressed && onBackPressed()", web(a).lastEvaluatedJavascript)
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("\"prevent\"")
        assertFalse(a.isFinishing)

        // When the hook returns nothing, the view goes back one entry if it can, and finishes
        // otherwise.
        web(a).setCanGoBack(true)
        a.onBackPressed()
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(1, web(a).goBackInvocations)
        assertFalse(a.isFinishing)

        web(a).setCanGoBack(false)
        a.onBackPressed()
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(a.isFinishing)
    }

    @Test
    fun customDataScriptHoldsTheStoredValues() {
        WebApi.setCustomData(a, "k", "it's")
        // The script copies each name parameter's stored value into window[to], creating that
        // object if absent; a name with nothing stored gets an empty string, and the apostrophe
        // stays as it is inside double quotes.
        val js = get(a, "https://school.example/app_getCustomData.js?to=cfg&name=k&name=none")!!
        assertEquals("application/javascript", js.mimeType)
        assertEquals("""window["cfg"] = window["cfg"] || {};window["cfg"]["k"] = "it's";window["cfg"]["none"] = "";""", js.data.reader().readText())
        // getCustomData instead calls the page's callback with the value as a JSON string.
        WebApi.getCustomData(a, "k")
        assertEquals("""getCustomData_callback("it's")""", web(a).lastEvaluatedJavascript)

        // Without phone-state permission the identity callback gets an empty string rather than
        // failing.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        WebApi.getMobileIdentity(a)
        assertEquals("getMobileIdentity_callback('')", web(a).lastEvaluatedJavascript)
    }

    @Test
    fun rangeRequestServesThatPartOfTheFile() {
        val index = File(app.filesDir, "android_web/index.html").readBytes()
        // Range ends are inclusive: bytes=2-5 gives 5 - 2 + 1 = 4 bytes, with status 206 and the
        // total size after the slash.
        val part = get(a, "https://school.example/index.html", mapOf("range" to "bytes=2-5"))!!
        assertEquals(206, part.statusCode)
        assertEquals("4", part.responseHeaders["content-length"])
        assertEquals("bytes 2-5/${index.size}", part.responseHeaders["content-range"])
        assertEquals(String(index, 2, 4), String(part.data.readBytes()))
        // An open end runs to the last byte, so the length is the size minus 2, while bytes=-3 is
        // a suffix giving the last three bytes.
        assertEquals("${index.size - 2}", get(a, "https://school.example/index.html", mapOf("range" to "bytes=2-"))!!.responseHeaders["content-length"])
        val last = get(a, "https://school.example/index.html", mapOf("range" to "bytes=-3"))!!
        assertEquals(String(index, index.size - 3, 3), String(last.data.readBytes()))
    }
}
