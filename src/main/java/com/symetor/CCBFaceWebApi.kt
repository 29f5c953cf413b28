/*
 * Flushes cookies and then opens a URL in the companybank MainActivity. When that activity
 * returns, the data URI of its result intent goes back to the page through openNewTab_callback.
 */
package com.symetor

import android.content.Intent
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import com.symetor.companybank.MainActivity
import com.ld.android.common.LDWebViewActivity

import org.json.JSONObject

class CCBFaceWebApi {
    companion object {
        fun ccbTab(mContext: LDWebViewActivity, url: String) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }

            val intent = Intent(mContext, MainActivity::class.java)
            intent.putExtra("url", url)

            // JSONObject.quote turns the value into a JS string literal, and a null result becomes
            // the quoted text null.
            mContext.startActivityForResult(intent, "openNewTabCCB") { resultCode, data ->
                mContext.runJs("openNewTab_callback(" + JSONObject.quote("${data?.data}") + ")")
            }
        }
    }
}
