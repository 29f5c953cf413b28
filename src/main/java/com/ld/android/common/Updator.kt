/*
 * Checks a server for a newer app version and, if one is found, downloads and installs the APK as
 * a chain of Flow steps. A strategy builds the flow from this Updator's methods, and run creates
 * it and starts the first step. Each step calls run_next_step only when it succeeds, so a failure
 * or a cancel ends the chain. The steps share an UpdateContext that holds the fetched info and the
 * downloaded file.
 */
package com.ld.android.common

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

class Updator(val activity: LDActivity,
              val update_url: String,
              val msg_handler: ((String, Boolean) -> Unit)? = null,
              var strategy: (Updator) -> Flow<UpdateContext>) : Runnable {

    /**
     * Filled by Gson from the server's JSON; version is compared with the installed versionCode.
     */
    class UpdateInfo {
        var version: Int = 0
        var desc: String? = null
        var url: String? = null
    }

    override fun run() {
        strategy(this).run_next_step()
    }

    val versionCode: Int by lazy {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
    }

    /**
     * Does blocking network work, so it must not run on the UI thread. With installed version 5, a
     * server version of 6 moves on, while 5 or lower stops the flow. Any failure to fetch or parse
     * is reported and also stops it.
     */
    fun check(context: Flow<UpdateContext>) {
        global_update_url = update_url
        // msg_handler gets each message with a flag that is true for the last one; without a
        // handler, messages are only logged.
        val handler: (String, Boolean) -> Unit = if (msg_handler != null) msg_handler
        else { msg, _ -> Log.i("htgov_update", msg) }

        try {
            handler("开始检查app更新...", false)
            val response = Http().get(update_url)
            val info = Gson().fromJson<UpdateInfo>(response.asString(), UpdateInfo::class.java)
            context.t.info = info
            handler("app当前版本: $versionCode, 最新版本: ${info.version}", false)
            if (info.version > versionCode) {
                handler("有新版本", true)
                activity.runOnUiThread {
                    context.run_next_step()
                }
            } else {
                handler("当前版本已是最新版本", true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handler("更新失败, 请检查网络连接", true)
        }
    }

    fun ask(context: Flow<UpdateContext>) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                    .setTitle("版本升级")
                    .setMessage(context.t.info?.desc)
                    .setCancelable(false)
                    .setPositiveButton("确定") { _, _ ->
                        context.run_next_step()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                    .create().show()
        }
    }

    fun toastStartDownload(context: Flow<UpdateContext>) {
        Toast.makeText(activity, "已开始下载新版安装包", Toast.LENGTH_LONG).show()
        context.run_next_step()
    }
    
    fun download(context: Flow<UpdateContext>) {
        // The file is fetched on a worker thread once storage permission is granted; if storage is
        // not mounted, no file comes back and the flow stops silently.
        activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "download apk") {
            thread {
                try {
                    // info is non-null here because check stored it before any later step ran.
                    val file: File? = getFileFromServer(context.t.info!!.url)
                    file?.let {
                        context.t.file = file
                        context.run_next_step()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.runOnUiThread {
                        Toast.makeText(activity.applicationContext, "获取服务器更新信息失败, 可能是手机权限被禁用", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * On Android 8.0 and later, without permission to install unknown apps, the settings page
     * opens and install runs again on return whatever the result, so a refusal opens it again.
     */
    fun install(context: Flow<UpdateContext>) {
        val file = context.t.file!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0
            if (activity.packageManager.canRequestPackageInstalls()) {
                installApkInternal(file)
            } else {
                activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName)), "ACTION_MANAGE_UNKNOWN_APP_SOURCES") { code, data ->
                    install(context)  // install again after request enable, go to if branch
                }
            }
        } else {
            installApkInternal(file)
        }
    }

    private fun installApkInternal(file: File) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(activity.exposeFile(file, intent), "application/vnd.android.package-archive")
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Null until check has run once in this process.
         */
        var global_update_url: String? = null

        @Throws(IOException::class)
        fun getFileFromServer(url: String?): File? {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = Http.ConnectionTimeout
                val inputStream = conn.inputStream
                val file = File(Environment.getExternalStorageDirectory(), "${System.currentTimeMillis()}.apk")
                val fos = FileOutputStream(file)
                val bis = BufferedInputStream(inputStream)
                val buffer = ByteArray(1024 * 32)
                while (true) {
                    val len = bis.read(buffer)
                    if (len == -1) break
                    fos.write(buffer, 0, len)
                }
                fos.close()
                bis.close()
                inputStream.close()
                return file
            } else {
                return null
            }
        }

        /**
         * Asks the user before downloading.
         */
        val ask_for_download = { t: Updator ->
            Flow(UpdateContext(), listOf(
                    t::check,
                    t::ask,
                    t::toastStartDownload,
                    t::download,
                    t::install))
        }

        /**
         * Downloads first and asks only before installing.
         */
        val ask_after_download = { t: Updator ->
            Flow(UpdateContext(), listOf(
                    t::check,
                    t::download,
                    t::ask,
                    t::install))
        }

        fun manual_update(activity: LDActivity,
                          msg_handler: ((String, Boolean) -> Unit)? = null) {
            // Reuses the URL of the last check on a new thread with ask_for_download; before any
            // check, only the no-update message is sent.
            if (global_update_url != null) {
                val update_url = global_update_url!!
                Thread(Updator(activity, update_url, msg_handler, ask_for_download)).start()
            } else {
                msg_handler?.invoke("无可用更新", true)
            }
        }
    }
}
