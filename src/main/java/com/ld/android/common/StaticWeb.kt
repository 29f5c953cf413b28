/*
 * Keeps a local copy of static web resources up to date and serves web requests from that copy.
 * start extracts the bundled zip when the bundled version number is newer than the local one,
 * opens the home page, then may start a loop that checks a server version on each tick. Each tick
 * builds a Flow over the step functions, and a step continues the chain only by calling
 * run_next_step. The shared flag makes ticks do nothing while an earlier update is still running.
 * The intercept overloads map WebView requests to stored files through an id that the caller's
 * function picks.
 */
package com.ld.android.common

import android.app.AlertDialog
import android.net.Uri
import android.util.Log
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.io.readText

class StaticWeb {
    companion object {
        /**
         * Set by flag_start, cleared by check when up to date, by a download failure, by the
         * cancel button, or by flag_end.
         */
        var flag = false
        var res_ver: Long = 0

        fun start(
            activity: LDActivity,
            zip_res: Int,
            version_res: Int,
            zip_url: String,
            version_url: String,
            check_interval: Int,
            listener: UpdateProgress?,
            go_home: () -> Unit,
            refresh_browser: () -> Unit
        ) {
            // The version resource must hold only a number after trimming, or toLong throws out of
            // start before anything is extracted.
            this.res_ver =
                activity.resources.openRawResource(version_res).reader().use { it.readText() }.trim().toLong()

            // 复制内置静态资源
            val local = ResourceManager(activity)
            val local_ver = local.local_ver
            // A null local version means nothing was extracted yet. With bundled 5 and local 3 the
            // bundle is extracted, but with local 7 from an earlier download it is kept.
            if (local_ver == null || this.res_ver > local_ver) {
                local.extract_static(
                    activity.resources.openRawResource(zip_res),
                    this.res_ver.toString()
                )
            }

            // Called only after any extraction, so the home page can be served from the extracted
            // files.
            go_home()

            // Order matters: check fills server_ver, download fills download_data, and update
            // reads both.
            val steps =
                listOf(::flag_start, ::check, ::download, ::ask, ::update, ::flag_end)

            // The tick runs on the interval thread, but download returns at once after starting
            // its own thread, so the loop can sleep and tick again while the update is still
            // running.
            set_interval(check_interval) {
                val context = Flow<UpdateContext>(UpdateContext(
                    activity,
                    zip_url,
                    version_url,
                    listener ?: backgroung_progress_listener(),
                    refresh_browser
                ), steps)
                context.run_next_step()
            }
        }

        fun flag_start(context: Flow<UpdateContext>) {
            if (!flag) {
                // 防止每次检测更新时, 上一次更新还未完成导致重复更新
                flag = true
                context.run_next_step()
            }
        }

        fun check(context: Flow<UpdateContext>) {
            Log.v("update_static", "开始检查更新")

            val local_ver = ResourceManager(context.t.activity).local_ver
            // A failed request gives -1, which never exceeds a stored version, so a failure only
            // leads to a download when there is no local copy.
            val server_ver = get_server_ver(context.t.version_url)
            context.t.server_ver = server_ver

            Log.v("update_static", "静态资源版本: $local_ver, 最新版本: $server_ver")
            if (local_ver == null || server_ver > local_ver) {
                Log.v("update_static", "开始下载更新")
                context.run_next_step()
            } else {
                Log.v("update_static", "已是最新版本")
                StaticWeb.flag = false
            }
        }

        fun download(context: Flow<UpdateContext>) {
            val listener = context.t.listener
            thread {
                try {
                    listener.on_start()
                    val outputStream = ByteArrayOutputStream()
                    Http().get(context.t.zip_url).readTo(outputStream) { cur, total ->
                        val progress = cur * 100.0 / total
                        if (total > 0) listener.on_progress(progress)
                    }
                    outputStream.close()
                    listener.on_progress(100.0)
                    listener.on_finish()

                    context.t.download_data = outputStream.toByteArray()

                    Log.v("update_static", "静态资源下载完成")
                    // This runs on the download thread, so ask is entered there and posts its
                    // dialog to the UI thread.
                    context.run_next_step()
                } catch (e: Exception) {
                    e.printStackTrace()
                    flag = false
                    listener.on_error(e)
                }
            }
        }

        /**
         * When OK is pressed, update runs inside the click callback, on the UI thread.
         */
        fun ask(context: Flow<UpdateContext>) {
            context.t.activity.runOnUiThread {
                AlertDialog.Builder(context.t.activity)
                    .setTitle("版本升级")
                    .setMessage("更新资源")
                    .setCancelable(false)
                    .setPositiveButton("确定") { _, _ ->
                        context.run_next_step()
                    }
                    .setNegativeButton("取消") { _, _ ->
                        flag = false
                    }
                    .create().show()
            }
        }

        fun update(context: Flow<UpdateContext>) {
            ResourceManager(context.t.activity).extract_static(
                ByteArrayInputStream(context.t.download_data),
                context.t.server_ver.toString()
            )
            // refresh_browser is posted to the UI thread, whichever thread update ran on.
            context.t.activity.runOnUiThread { context.t.refresh_browser() }
            context.run_next_step()
        }

        fun flag_end(context: Flow<UpdateContext>) {
            flag = false
            context.run_next_step()
        }

        /**
         * check_interval is in seconds. A value of zero or less means no checks at all. An
         * exception skips the sleep, so the next run starts at once.
         */
        fun set_interval(check_interval: Int, task: () -> Unit) {
            if (check_interval > 0) {
                thread {
                    while (true) {
                        try {
                            task()
                            Thread.sleep(check_interval * 1000L)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        /**
         * Blocks the caller until the request thread joins. It returns -1 when the request or
         * parsing fails.
         */
        fun get_server_ver(version_url: String): Long {
            var ret: Long = -1

            thread {
                try {
                    ret = Http().get(version_url).asString().trim().toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.join()

            return ret
        }

        fun intercept(
            context: LDActivity,
            req: WebResourceRequest?,
            interceptor: (url: Uri) -> String?
        ): WebResourceResponse? {
            if (req == null) return null

            // Only GET is served. Returning null lets the WebView load the URL itself.
            if (req.method.toLowerCase() == "get") {
                val url = req.url

                // A null id from the interceptor means the URL is not a stored resource.
                val id = interceptor(url)
                if (id != null) {
                    val manager = ResourceManager(context)
                    return manager.get_web_file(id, req)
                }
            } else {
                // POST不拦截
                return null
            }

            return null
        }

        fun intercept(
            context: LDActivity,
            url: String?,
            interceptor: (url: Uri) -> String?
        ): WebResourceResponse? {
            if (url == null) return null
            // Only http and https style URLs are looked up. This overload has no request to pass
            // to get_web_file.
            if (!url.startsWith("http")) {
                return null
            }
            val uri = Uri.parse(url)
            val id = interceptor(uri)
            if (id != null) {
                val manager = ResourceManager(context)
                return manager.get_web_file(id)
            }
            return null
        }

        /**
         * Used when start gets no listener, so download can call it without null checks.
         */
        fun backgroung_progress_listener(): UpdateProgress =
            object : UpdateProgress {
                override fun on_start() {}
                override fun on_progress(progress: Double) {}
                override fun on_finish() {}
                override fun on_error(e: java.lang.Exception) {}
            }

        /**
         * Holds the state of one tick. A new instance per tick keeps server_ver and download_data
         * from leaking between runs.
         */
        class UpdateContext(
            val activity: LDActivity,
            val zip_url: String,
            val version_url: String,
            val listener: UpdateProgress,
            val refresh_browser: () -> Unit,
            var server_ver: Long = 0,
            var download_data: ByteArray? = null
        )
    }
}
