package com.dordato.zhnf

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.ld.android.common.LDWebViewActivity
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress

val app get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Lets each screen's splash thread end (after 1 s), so that it posts nothing into the next test. */
    @After
    fun settle() {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        val screens = Stage.values().flatMap { monitor.getActivitiesInStage(it) }.filterIsInstance<LDWebViewActivity>()
        idleUntil { screens.all { it.splash.visibility == View.GONE } }
    }
}

/** MainActivity as Android starts it, with the start permissions granted or not. */
fun startMain(grant: Boolean = true, intent: Intent? = null): ActivityController<MainActivity> {
    // each test has its own external storage folder, while FileProvider keeps the roots it first saw
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // a new process: no receivers left from earlier tests' screens
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun web(a: MainActivity): ShadowWebView = shadowOf(a.mWebView.view as android.webkit.WebView)

/** A GET for url through the WebView client that MainActivity set. */
fun get(a: MainActivity, url: String, headers: Map<String, String> = emptyMap()) =
    web(a).webViewClient.shouldInterceptRequest(a.mWebView.view as android.webkit.WebView, request(url, headers))

fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/** Runs the main looper until cond holds (background threads post to it), for at most 10 s. */
fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A server on 127.0.0.1 standing in for the school's or the bank's; each path answers (status, body). */
class Server(routes: Map<String, (HttpExchange) -> Pair<Int, ByteArray>>) : AutoCloseable {
    val requests = mutableListOf<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            synchronized(requests) { requests += ex.requestURI.path to ex.requestBody.readBytes().toString(Charsets.UTF_8) }
            val (status, body) = routes[ex.requestURI.path]?.invoke(ex) ?: (404 to ByteArray(0))
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}
