// Stand-in for the bank (CCB) SDK's request transport. A request named WwwXXXRequest is transaction
// XXX: send posts its fields as JSON to <gateway>/XXX, parses the answer into the request's
// response class and calls the listener off the UI thread. The gateway is the system property
// "ccb.gateway"; with none set, send fails with an exception.
package com.symetor.sdk

import com.google.gson.Gson

import java.lang.reflect.ParameterizedType
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

abstract class SdkRequest<R : SdkResponse> {

    fun toMap(): Map<String, Any?> =
            javaClass.declaredFields.filter { !it.isSynthetic }.associate {
                it.isAccessible = true
                it.name to it.get(this)
            }

    fun send(listener: ResultListener<R?>) {
        thread {
            val response: R
            try {
                response = post()
            } catch (e: Exception) {
                listener.onExecuted(null, e)
                return@thread
            }
            listener.onExecuted(response, null)
        }
    }

    private fun post(): R {
        val gateway = System.getProperty(GATEWAY) ?: throw IllegalStateException("$GATEWAY is not set")
        val txCode = javaClass.simpleName.removePrefix("Www").removeSuffix("Request")
        val body = Gson().toJson(toMap()).toByteArray(Charsets.UTF_8)
        val conn = URL("$gateway/$txCode").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body) }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("$txCode failed: HTTP ${conn.responseCode}")
        }
        val text = conn.inputStream.use { it.reader(Charsets.UTF_8).readText() }
        @Suppress("UNCHECKED_CAST")
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<R>
        return Gson().fromJson(text, type) ?: throw Exception("$txCode failed: empty answer")
    }

    companion object {
        const val GATEWAY = "ccb.gateway"
    }
}
