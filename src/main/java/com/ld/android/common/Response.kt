/*
 * Wraps an HttpURLConnection's result. It exposes the status code and the body as a raw stream, as
 * a copy into another stream with progress, as text, or as parsed Gson JSON. The secondary
 * constructor reads the status and picks the body stream, so only objects built through it have a
 * usable body. asString reads the body once and caches the text, and both JSON helpers parse that
 * cached text.
 */
package com.ld.android.common

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import kotlin.io.readText

class Response() {

    var status: Int = 0
        private set
    lateinit var http: HttpURLConnection
    private lateinit var responseStream: InputStream
    private var responseAsString: String? = null

    constructor(http: HttpURLConnection) : this() {
        this.http = http
        this.status = http.responseCode
        // Error responses expose their body through errorStream, so it is preferred when present.
        responseStream = (http.errorStream ?: http.inputStream)

    }

    private var streamConsumed = false

    fun asStream(): InputStream {
        if (streamConsumed) {
            throw IllegalStateException("Stream has already been consumed.")
        }
        return responseStream
    }

    /**
     * Read this response into an output stream.
     * @param out output stream that this response will be read into.
     */
    fun readTo(out: OutputStream, progress: (Int, Int) -> Unit) {
        // Can be -1 when the server sends no length; it is passed to progress as is.
        val total = http.contentLength
        var soFarInBytes = 0
        val contentIn = BufferedInputStream(responseStream)
        val buffer = ByteArray(16 * 1024)
        var bytesRead: Int
        while (contentIn.read(buffer).also { bytesRead = it } != -1) {
            out.write(buffer, 0, bytesRead)
            soFarInBytes += bytesRead
            // Called after every chunk with the running byte count, e.g. 16384 and then 32768 for
            // full buffers.
            progress(soFarInBytes, total)
        }
        contentIn.close()
        responseStream.close()
    }

    fun asString(): String {
        if (responseAsString == null) {
            try {
                val stream = asStream()
                val text = stream.reader().readText()
                responseAsString = text
                // Marked consumed only after a successful read; later asString calls return the
                // cache, while asStream throws.
                streamConsumed = true
            } catch (e: NullPointerException) {
                throw Exception(e.message, e)
            } catch (e: IOException) {
                throw Exception(e.message, e)
            }

        }
        return responseAsString ?: ""
    }

    fun asJSONObject(): JsonObject {
        val parser = JsonParser()
        val jsonObject = parser.parse(asString())
        // asJsonObject throws if the body is valid JSON but not an object.
        return jsonObject.asJsonObject
    }

    fun asJSONArray(): JsonArray {
        val parser = JsonParser()
        val jsonArray = parser.parse(asString())
        return jsonArray.asJsonArray
    }
}
