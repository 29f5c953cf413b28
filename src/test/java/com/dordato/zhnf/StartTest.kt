/*
 * Checks start-up. The application must hand the bank SDK its key, and the main screen must
 * extract the bundled site into app files, record its version and serve it to the WebView from
 * those files. With the start permissions refused, nothing is extracted and no page is loaded.
 */
package com.dordato.zhnf

import android.view.View
import com.ld.android.ccb.CCBSDK
import com.symetor.sdk.SdkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

class StartTest : AppTest() {
    @Test
    fun appStartsTheBankSdk() {
        // The SDK is expected to hold both CCBSDK.appkey and the application object.
        assertTrue(app is AppApplication)
        assertEquals(CCBSDK.appkey, SdkManager.getInstance().appkey)
        assertEquals(app, SdkManager.getInstance().app)
    }

    @Test
    fun mainScreenExtractsAndServesTheBundledSite() {
        val a = startMain().get()
        assertFalse(a.supportActionBar!!.isShowing)
        // The extracted files are checked only after the splash has been hidden.
        idleUntil { a.splash.visibility == View.GONE }

        val ver = app.resources.openRawResource(R.raw.ver).reader().readText().trim()
        // The bundled version from raw/ver is written next to the extracted site, to record what
        // was installed.
        assertEquals(ver, File(app.filesDir, "android_web_version.txt").readText())
        assertTrue(File(app.filesDir, "android_web/index.html").isFile)
        assertEquals("https://school.example/", web(a).lastLoadedUrl)
        // The home page is requested with itself as Referer.
        assertEquals("https://school.example/", web(a).lastAdditionalHttpHeaders["Referer"])
        assertNotNull(web(a).getJavascriptInterface("payer"))
        assertNotNull(web(a).getJavascriptInterface("jpusher"))

        val index = get(a, "https://school.example/")!!
        assertEquals(File(app.filesDir, "android_web/index.html").readText(), index.data.reader().readText())
        // A file missing from the extracted folder, and a path that climbs out of it with .., both
        // answer 404.
        assertEquals(404, get(a, "https://school.example/static/missing.js")!!.statusCode)
        assertEquals(404, get(a, "https://school.example/static/../../x")!!.statusCode)
        // Other hosts get null, which leaves the WebView to load them itself.
        assertNull(get(a, "https://other.example/index.html"))
    }

    @Test
    fun refusedPermissionsExtractAndLoadNothing() {
        val a = startMain(grant = false).get()
        assertFalse(File(app.filesDir, "android_web").exists())
        assertNull(web(a).lastLoadedUrl)
    }
}
