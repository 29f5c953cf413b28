/*
 * Sends blocking HTTP GET and POST requests through HttpURLConnection and wraps the open
 * connection in a Response. Both get and post go through httpRequest, which applies the shared
 * headers and timeouts in setHttpHeader, writes any POST body, connects and returns the
 * connection. A non-empty token is sent as a token cookie on every request.
 */
package com.ld.android.common

import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

class Http (val token: String = "") : Serializable {

    companion object {
        val OK = 200
        val ConnectionTimeout = 5000
        val ReadTimeout = 15000
        val DEFAULT_CHARSET = "UTF-8"
        val _GET = "GET"
        val _POST = "POST"
    }

    @Throws(Exception::class)
    fun get(url: String): Response = httpRequest(url, _GET, null, emptyMap())

    @Throws(Exception::class)
    fun post(url: String, data: Any, opts: Map<String, Any> = emptyMap()): Response = httpRequest(url, _POST, ensure_byte_array(data), opts)

    /**
     * Byte arrays pass through unchanged; any other value is turned into a string by
     * ensure_json_string and encoded as UTF-8.
     */
    fun ensure_byte_array(data: Any): ByteArray {
        if (data is ByteArray)
            return data

        var json = ensure_json_string(data)
        return json.toByteArray(Charsets.UTF_8)
    }

    @Throws(IOException::class)
    private fun getHttpURLConnection(url: String): HttpURLConnection {
        return URL(url).openConnection() as HttpURLConnection
    }

    @Throws(Exception::class)
    fun httpRequest(url: String, method: String, postData: ByteArray?, opts: Map<String, Any>): Response {
        try {
            val httpURLConnection = getHttpURLConnection(url)
            setHttpHeader(httpURLConnection, method)

            if (method == _POST && postData != null) {
                httpURLConnection.setRequestProperty("Content-Length",
                        postData.size.toString())
                httpURLConnection.setRequestProperty("Content-Type",
                        (opts["Content-Type"] ?: "application/json").toString())
                httpURLConnection.connect()
                val outputStream = httpURLConnection.outputStream
                outputStream.write(postData)
                outputStream.flush()
                outputStream.close()
            } else {
                httpURLConnection.connect()
            }

            return Response(httpURLConnection)
        } catch (e: IOException) {
            throw Exception(e.message, e)
        }
    }

    @Throws(IOException::class)
    private fun setHttpHeader(httpUrlConnection: HttpURLConnection, method: String) {
        httpUrlConnection.setRequestProperty("User-Agent", getDefaultUserAgent() + "AndroidApp=com.example.app")
        if (method == _POST) {
            httpUrlConnection.doOutput = true
            httpUrlConnection.doInput = true

            // requestMethod is set only for POST; every other call keeps HttpURLConnection's
            // default of GET.
            httpUrlConnection.requestMethod = method
        }

        if (token != "")
            httpUrlConnection.setRequestProperty("Cookie", "token=" + token)
        // The connect timeout is 5000 ms and the read timeout is 15000 ms, taken from the
        // companion constants.
        if (ConnectionTimeout > 0)
            httpUrlConnection.connectTimeout = ConnectionTimeout
        else
            httpUrlConnection.connectTimeout = 10000

        if (ReadTimeout > 0)
            httpUrlConnection.readTimeout = ReadTimeout
        else
            httpUrlConnection.readTimeout = 10000
        httpUrlConnection.setRequestProperty("Charsert", "UTF-8")
    }
}
