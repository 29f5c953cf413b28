/*
 * Stores the JPush registration ID in Config.RegId when built, and hands it to page script through
 * getRegId.
 */
package com.dordato.jpush

import android.webkit.JavascriptInterface

import cn.jpush.android.api.JPushInterface
import com.dordato.zhnf.Config
import com.dordato.zhnf.MainActivity

class Jpusher(val mContext: MainActivity) {

    init {
        Config.RegId = JPushInterface.getRegistrationID(mContext)
    }

    @JavascriptInterface
    fun getRegId(): String {
        return Config.RegId
    }
}
