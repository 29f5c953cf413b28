/*
 * Checks that calls made by page script through the payer and jpusher bridges take effect on
 * MainActivity, on system services and on a second MainActivity opened as a tab, and that answers
 * return to the page as callback script. The started screen's controller is kept, so tests can
 * drive lifecycle steps such as pause and recreate on that same screen. Cookie tests also read
 * ResourceManager directly to see what was stored.
 */
package com.dordato.zhnf

import android.app.Activity
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import com.dordato.jpush.Jpusher
import com.dordato.zhnf.wxapi.Payer
import com.ld.android.common.ResourceManager
import com.ld.android.common.WebApi
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeTest : AppTest() {
    /**
     * The controller is kept so that the cookie and registration tests can pause or recreate this
     * same screen.
     */
    private val main = startMain()
    private val a = main.get()

    /**
     * Looks up the bridge on any screen, the started one by default, so that the tab test can
     * reach both screens.
     */
    private fun payer(activity: MainActivity = a) = web(activity).getJavascriptInterface("payer") as Payer

    @Test
    fun closeSplashClearCacheAndBackLastUrl() {
        a.splash.visibility = View.VISIBLE
        payer().closeSplash()
        // The main looper is run before the check, so that work queued by closeSplash has taken
        // effect.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.GONE, a.splash.visibility)

        payer().clearCache()
        assertTrue(web(a).didClearCacheIncludeDiskFiles())

        a.mWebView.loadUrl("https://school.example/other.html")
        payer().backLastUrl()
        // backLastUrl goes to Config.homeUrl, not to the page that was loaded just before.
        assertEquals(Config.homeUrl, web(a).lastLoadedUrl)
    }

    @Test
    fun openNewTabShowsTheUrlWithTitleAndReturnsItsResult() {
        // /x.html is resolved against the given page URL, and the third argument makes the new
        // screen show its action bar.
        payer().openNewTab("/x.html", "https://school.example/a/b.html", true)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, started.intent.component!!.className)

        // The tab is built from the intent the first screen started, as Android would launch it.
        val tab = startMain(intent = started.intent).get()
        assertEquals("https://school.example/x.html", web(tab).lastLoadedUrl)
        assertTrue(tab.supportActionBar!!.isShowing)
        payer(tab).setTabResult("it's done")
        payer(tab).navback()
        assertTrue(tab.isFinishing)
        // Robolectric does not pass results between activities by itself, so the tab's result code
        // and intent are handed back here.
        shadowOf(a).receiveResult(started.intent, shadowOf(tab).resultCode, shadowOf(tab).resultIntent)
        // The text given to setTabResult reaches the first page in double quotes, with its
        // apostrophe unescaped.
        assertEquals("""openNewTab_callback("it's done")""", web(a).lastEvaluatedJavascript)
    }

    @Test
    fun processUrlResolvesAgainstThePage() {
        // A relative path resolves against the page's folder; a base with no path acts as the
        // root; an absolute URL is kept unchanged.
        assertEquals("https://school.example/a/y.html", WebApi.processUrl("y.html", "https://school.example/a/b.html"))
        assertEquals("https://school.example/y.html", WebApi.processUrl("y.html", "https://school.example"))
        assertEquals("https://o.example/z", WebApi.processUrl("https://o.example/z", "https://school.example/a/b.html"))
    }

    @Test
    fun exitAppClosesTheScreen() {
        payer().exitApp()
        assertTrue(a.isFinishing)
    }

    @Test
    fun vibrationVibratesThePattern() {
        // The comma-separated string becomes the vibration pattern, in milliseconds.
        payer().vibration("100,200,100")
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertArrayEquals(longArrayOf(100, 200, 100), shadowOf(vibrator).pattern)
    }

    @Test
    fun cookiesAreKeptAndRestoredAtStart() {
        CookieManager.getInstance().setCookie("https://school.example", "sid=42")
        // saveCookie stores the cookie string for the host through ResourceManager, keyed by host
        // name.
        payer().saveCookie()
        assertEquals("sid=42", ResourceManager(a).load_cookie("school.example"))

        CookieManager.getInstance().setCookie("https://school.example", "sid=43")
        CookieManager.getInstance().setCookie("https://school.example", "role=student")
        // Pausing the screen saves the current cookies again, replacing the value stored earlier.
        main.pause()
        assertEquals("sid=43; role=student", ResourceManager(a).load_cookie("school.example"))
        // The cookie store is emptied and a new screen is started, to show that the saved cookies
        // are put back at start.
        CookieManager.getInstance().removeAllCookies(null)
        startMain()
        assertEquals("sid=43; role=student", CookieManager.getInstance().getCookie("https://school.example"))
    }

    @Test
    fun hostInfoDescribesTheApp() {
        payer().hostInfo()
        val js = web(a).lastEvaluatedJavascript
        // The JSON sits inside single quotes in the callback, so that wrapper is stripped before
        // parsing.
        val info = JSONObject(js.removePrefix("hostInfo_callback('").removeSuffix("')"))
        assertEquals("com.dordato.zhnf", info.getString("packageName"))
        assertEquals(1, info.getInt("packageVerCode"))
        assertEquals("1.0", info.getString("packageVerName"))
        // The reported user agent ends with the package name and version name appended.
        assertTrue(info.getString("userAgent").endsWith(";AndroidApp=com.dordato.zhnf;AppVer=1.0"))
        assertEquals(1, info.getInt("resourceVer"))
    }

    @Test
    fun jpusherGivesTheSameRegistrationIdAfterRecreate() {
        // getRegId reads a shared value, so a recreated screen is expected to give the same ID.
        val id = (web(a).getJavascriptInterface("jpusher") as Jpusher).getRegId()
        assertTrue(id.isNotEmpty())
        val again = main.recreate().get()
        assertEquals(id, (web(again).getJavascriptInterface("jpusher") as Jpusher).getRegId())
    }
}
