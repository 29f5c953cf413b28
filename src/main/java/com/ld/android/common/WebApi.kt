/*
 * Bridges calls from the web page to the native host: each companion function takes the hosting
 * LDWebViewActivity, does Android or WeChat SDK work, and often answers by running a named
 * JavaScript callback through runJs. Work that touches the WebView is posted with runOnUiThread.
 * Custom key/value data lives in one private SharedPreferences file, which is written by
 * setCustomData and read both by getCustomData and by intercept_custom_data_js, which serves it to
 * the page as a generated script.
 */
package com.ld.android.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse

import org.json.JSONObject

import java.io.ByteArrayInputStream

class WebApi {
    companion object {
        fun closeSplash(mContext: LDWebViewActivity) {
            mContext.closeSplash()
        }

        fun clearCache(mContext: LDWebViewActivity) {
            mContext.runOnUiThread {
                mContext.mWebView.clearCache(true)
            }
        }

        fun backLastUrl(mContext: LDWebViewActivity) {
            mContext.runOnUiThread { mContext.mWebView.loadUrl(mContext.lastUrl) }
        }

        /**
         * Attaches the data string as a URI to the activity result with RESULT_CANCELED; any
         * exception from parsing or setting the result is swallowed.
         */
        fun setTabResult(mContext: LDWebViewActivity, data: String) {
            try {
                val intent = Intent()
                intent.data = Uri.parse(data)
                mContext.setResult(Activity.RESULT_CANCELED, intent)
            } catch (e: Exception) {
            }
        }

        fun openNewTab(
            mContext: LDWebViewActivity,
            url: String,
            pageurl: String,
            showTitle: Boolean
        ) {
            // Opens another instance of the current activity class, with the target resolved
            // against the current page URL; when it returns, the result's data URI is quoted as
            // JSON and passed to openNewTab_callback, and a null result yields the text "null".
            val intent = Intent(mContext, mContext.javaClass)
            Log.i("js_api", "open new tab: $url, show_title: $showTitle")
            intent.putExtra("url", processUrl(url, pageurl))
            intent.putExtra("showTitle", showTitle)
            mContext.startActivityForResult(intent, "openNewTab") { _, result ->
                mContext.runJs("openNewTab_callback(${JSONObject.quote("${result?.data}")})")
            }
        }

        fun scanQrCode(mContext: LDWebViewActivity) {
            // The scanner starts only from the checkPermission callback, under the request key
            // "scan".
            mContext.checkPermission(Manifest.permission.CAMERA, "scan") {
                mContext.startScanningActivity()
            }
        }

        fun navback(mContext: LDWebViewActivity) {
            mContext.runOnUiThread {
                mContext.goBack()
            }
        }

        fun payWithWeChat(
            mContext: LDWebViewActivity,
            appId: String,
            partnerId: String,
            prepayId: String,
            packageValue: String,
            nonceStr: String,
            timestamp: String,
            sign: String,
        ) {
            println("$partnerId $prepayId $nonceStr $sign")
            val payReq = PayReq()
            payReq.appId = appId
            payReq.partnerId = partnerId
            payReq.prepayId = prepayId
            payReq.packageValue = packageValue
            payReq.nonceStr = nonceStr
            Log.d("ContentValues", "callPay: time $timestamp")
            payReq.timeStamp = timestamp
            payReq.sign = sign
            // The API instance is built for the given appId before the request is sent.
            val api = IWXAPICreator.getInstance(mContext, appId)
            api.sendReq(payReq)
        }

        fun loginWithWx(
            mContext: LDWebViewActivity,
            appId: String,
        ) {
            val api = IWXAPICreator.getInstance(mContext, appId)
            val req = SendAuth.Req()
            // Asks for user-info scope in the authorization request.
            req.scope = "snsapi_userinfo"
            api.sendReq(req)
        }

        // Resolves url against the host and directory of pageurl unless it is already absolute.
        fun processUrl(url: String, pageurl: String): String {
            val scheme = pageurl.substring(0, pageurl.indexOf("//") + 2)
            val base_top =
                pageurl.substring(scheme.length)
            val slash = base_top.indexOf('/')
            val top =
                if (slash < 0) base_top else base_top.substring(0, slash)
            return if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("/")) {
                    "$scheme$top$url"
                } else {
                    if (base_top.lastIndexOf('/') < 0) {
                        "$pageurl/$url"
                    } else {
                        val base =
                            base_top.substring(0, base_top.lastIndexOf('/'))
                        "$scheme$base/$url"
                    }
                }
            } else {
                url
            }
        }

        fun vibration(
            mContext: LDWebViewActivity,
            pattern: String
        ) {
            val vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The pattern "0,200,100,300" becomes millis [0, 200, 100, 300], alternating off and
            // on; a non-numeric item throws NumberFormatException. Repeat index -1 plays it once.
            val vibratePattern = pattern.split(",").map { it.toLong() }.toLongArray()
            vibrator.vibrate(vibratePattern, -1)
        }

        /**
         * Name of the SharedPreferences file shared by the custom-data functions.
         */
        val preference_file_name = "ld_android_common"
        fun setCustomData(
            mContext: LDWebViewActivity,
            name: String,
            value: String?,
        ) {
            val sharedPref = mContext.getSharedPreferences(preference_file_name, Context.MODE_PRIVATE)
            sharedPref.edit().putString(name, value).apply()
        }

        fun getCustomDataInternal(
            mContext: LDWebViewActivity,
            name: String,
        ): String? {
            val sharedPref = mContext.getSharedPreferences(preference_file_name, Context.MODE_PRIVATE)
            // A name that was never stored reads as an empty string.
            return sharedPref.getString(name, "")
        }

        fun getCustomData(
            mContext: LDWebViewActivity,
            name: String,
        ) {
            mContext.runJs("getCustomData_callback(${JSONObject.quote(getCustomDataInternal(mContext, name))})")
        }

        // Serves a generated script that copies the stored custom data into window[to].
        fun intercept_custom_data_js(
            mContext: LDWebViewActivity,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (request == null) {
                return null
            }
            // Requests for other paths return null, so the WebView loads them normally.
            if (request.url.path?.contains("app_getCustomData.js") == true) {
                var fakejs = ""
                // For to=cfg&name=a the script is window["cfg"] = window["cfg"] || {};
                // window["cfg"]["a"] = "<stored a>"; without "to", an empty script is still
                // served.
                request.url.getQueryParameter("to")?.let { to ->
                    val target = "window[${JSONObject.quote(to)}]"
                    fakejs += "$target = $target || {};"
                    request.url.getQueryParameters("name").map { name ->
                        fakejs += "$target[${JSONObject.quote(name)}] = ${
                            JSONObject.quote(getCustomDataInternal(
                                mContext,
                                name
                            ))
                        };"
                    }
                }
                println(fakejs)
                val bytes = fakejs.toByteArray(Charsets.UTF_8)
                val response = WebResourceResponse(
                    get_mime_type("js"), null, ByteArrayInputStream(bytes)
                )
                // The length is the UTF-8 byte count, not the character count.
                response.responseHeaders = mapOf("content-length" to bytes.size.toString())
                return response
            } else {
                return null
            }
        }

        fun appUpdate(mContext: LDWebViewActivity) {
            // Each progress message and wait value from the update is forwarded to
            // appUpdate_message.
            Updator.manual_update(mContext) { message, wait ->
                mContext.runJs("appUpdate_message('$message', $wait)")
            }
        }


        // The page calls this off the UI thread, where the WebView's settings can't be read.
        fun hostInfo(mContext: LDWebViewActivity) = mContext.runOnUiThread {
            mContext.runJs("hostInfo_callback('${ensure_json_string(mapOf(
                "packageName" to mContext.packageName,
                "packageVerCode" to mContext.packageManager.getPackageInfo(
                    mContext.packageName,
                    0
                ).versionCode,
                "packageVerName" to mContext.packageManager.getPackageInfo(
                    mContext.packageName,
                    0
                ).versionName,
                "userAgent" to mContext.mWebView.settings.userAgentString,
                "resourceVer" to (ResourceManager(mContext).local_ver ?: StaticWeb.res_ver)
            ))}')")
        }

        @Suppress("DEPRECATION")
        @SuppressLint("HardwareIds", "MissingPermission")
        fun getMobileIdentity(
            mContext: LDWebViewActivity,
        ) {
            val telephonyManager =
                mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A SecurityException or a null device ID both become an empty string, so the callback
            // always receives a string.
            val mobileIdentity = try { telephonyManager.deviceId } catch (e: SecurityException) { null } ?: ""
            mContext.runJs("getMobileIdentity_callback('${mobileIdentity}')")
        }
    }
}
