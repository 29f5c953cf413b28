/*
 * Serves files from an unpacked static web bundle to a web view, and keeps per-host cookie strings
 * in private shared preferences. extract_static wipes the bundle directory, unzips a new archive
 * into it, and then writes the version text that local_ver reads back. get_web_file resolves a
 * request path inside that directory and refuses anything outside it. It answers with a whole-file
 * response, a 206 byte-range response when the request has a "range" header, or an empty 404. Both
 * get_web_file calls run under one lock that is shared by all instances.
 */
package com.ld.android.common

import android.content.Context
import android.util.Log
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.io.deleteRecursively
import kotlin.io.extension
import kotlin.io.readText
import kotlin.io.writeText

class ResourceManager(val main: LDActivity) {
    val preference_file_name = "ld_android_common_cookie"
    fun save_cookie(host: String, cookie: String?) {
        // A null cookie leaves any stored value untouched.
        if (cookie != null) {
            main.getSharedPreferences(preference_file_name, Context.MODE_PRIVATE).edit()
                    .putString(host, cookie).apply()
        }
    }

    fun load_cookie(host: String): String? {
        return main.getSharedPreferences(preference_file_name, Context.MODE_PRIVATE)
                .getString(host, null)
    }

    /**
     * Null when no bundle version has been recorded; a non-numeric file makes toLong throw.
     */
    val local_ver: Long? get() {
        return if (web_static_ver_file.exists()) {
            web_static_ver_file.readText().trim().toLong()
        } else null
    }
    val cookie_store_dir get() = main.filesDir.path + "/my_cookie_store"

    val web_static_dir get() = File(main.filesDir.path + "/android_web")
    val web_static_ver_file get() = File(main.filesDir.path + "/android_web_version.txt")

    fun extract_static(inputStream: InputStream, version: String) {
        // Clears the previous bundle so files that are absent from the new archive don't linger.
        web_static_dir.deleteRecursively()
        web_static_dir.mkdirs()
        val zip_stream = ZipInputStream(inputStream)
        unZipFolder(zip_stream, web_static_dir.path)
        // Written last, so a version is recorded only after unzipping returned without throwing.
        web_static_ver_file.writeText(version)
    }


    fun get_404_resp(): WebResourceResponse {
        val body = "".toByteArray()
        val resp = WebResourceResponse("", "", body.inputStream())
        resp.setStatusCodeAndReasonPhrase(404, "404 not found")
        return resp
    }

    fun file_resp0(path: String, get_resp: (File) -> WebResourceResponse): WebResourceResponse {
        val file = File(path)
        // Missing paths and directories both become a 404.
        return if (file.exists() && !file.isDirectory) {
            get_resp(file)
        } else {
            Log.w("intercept checking","file not exist: $path")
            get_404_resp()
        }

    }

    fun file_resp(path: String, req: WebResourceRequest): WebResourceResponse
    = file_resp0(path) {file ->
        val range_header = req.requestHeaders["range"]
        // Without a range header the request falls back to the whole-file response.
        if(null==range_header)file_resp(path) else file_range_resp(file, range_header)
    }

    fun file_resp(path: String): WebResourceResponse
    = file_resp0(path) {file ->
        val resp = WebResourceResponse(get_mime_type(file.extension), null, file.inputStream())
        resp.responseHeaders = mapOf("content-length" to file.length().toString())
        resp
    }

    fun file_range_resp(file: File, range: String): WebResourceResponse
    {
        if (!range.startsWith("bytes=")) throw Exception("invalid range: $range")
        // With a 1000-byte file, "bytes=100-" skips 100 bytes and reports content-length 900;
        // "bytes=-100" is the last 100 bytes.
        val (start, end) = range.substring(6).split("-")
        // A suffix longer than the file is clamped to start at 0, e.g. "bytes=-5000" on a
        // 1000-byte file serves all 1000 bytes.
        val start_val = if (start == "") maxOf(0L, file.length() - end.toLong()) else start.toLong()
        // The range's end is inclusive: "bytes=0-99" is 100 bytes.
        val end_val = if (end == "" || start == "") file.length()  else end.toLong() + 1
        val range_len = end_val - start_val
        val mime_type = get_mime_type(file.extension)
        // The stream ends with the range.
        val fis = object : FilterInputStream(file.inputStream()) {
            var left = range_len
            // Each single-byte read counts down the remaining budget.
            override fun read() = if (left-- > 0) super.read() else -1
            override fun read(b: ByteArray, off: Int, len: Int) =
                if (left <= 0) -1 else super.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
        // skip is not overridden, so jumping to the start does not use up the range budget in
        // left.
        fis.skip(start_val)
        val resp =  WebResourceResponse(mime_type, null, fis)
        resp.setStatusCodeAndReasonPhrase(206, "Partial Content")
        // E.g. "bytes=0-99" on a 1000-byte file gives "bytes 0-99/1000" with content-length 100.
        resp.responseHeaders = mapOf("content-length" to range_len.toString(), "content-range" to "bytes $start_val-${end_val - 1}/${file.length()}")
        return resp
    }

    fun get_web_file(path: String, req: WebResourceRequest) = lock_static {
        val full_path = web_file_path(path)
        if (full_path == null) get_404_resp() else file_resp(full_path, req)
    }

    fun get_web_file(path: String) = lock_static {
        val full_path = web_file_path(path)
        if (full_path == null) get_404_resp() else file_resp(full_path)
    }

    private fun web_file_path(path: String): String? {
        // The request path is appended as is, so it is expected to begin with a separator.
        val full_path = web_static_dir.path + path
        val base = web_static_dir.canonicalFile.path
        val target = File(full_path).canonicalFile.path
        // Comparing canonical paths catches ".." segments and links that lead outside the
        // directory. Requiring the trailing separator also rejects the directory itself and
        // siblings such as android_web2.
        return if (target.startsWith(base + File.separator)) full_path else {
            Log.w("intercept checking", "path outside static dir: $path")
            null
        }
    }

    /**
     * The single monitor for lock_static; as an object, it is shared across all ResourceManager
     * instances.
     */
    private object static_locker

    companion object {
        fun <T> lock_static(action: () -> T): T {
            synchronized(static_locker) {
                return action()
            }

        }
    }
}
