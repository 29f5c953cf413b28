/*
 * Lazily builds one shared IWXAPI from the application context, using double-checked locking on
 * the volatile field; only the first call's appid is registered, and later appids are ignored.
 */
package com.ld.android.common

import android.content.Context

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object IWXAPICreator {
    @Volatile private var mApi : IWXAPI? = null

    fun getInstance(context : Context, appid : String) : IWXAPI {
        if (mApi == null) {
            synchronized(IWXAPICreator::class.java) {
                if (mApi == null) {
                    mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), null)
                    mApi!!.registerApp(appid)
                }
            }
        }
        return mApi!!
    }
}
