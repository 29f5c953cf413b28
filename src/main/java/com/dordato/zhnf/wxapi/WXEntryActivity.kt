/*
 * Receives WeChat's callback Intent and passes it to the shared IWXAPI with this activity as
 * handler. A successful SendAuth response becomes a local broadcast whose "action" extra holds
 * JavaScript for the page to run.
 */
package com.dordato.zhnf.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager

import com.dordato.zhnf.Config
import com.ld.android.common.IWXAPICreator
import com.ld.android.common.PAY_RESULT_ACTION
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IWXAPICreator.getInstance(this, Config.appId).handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        if(resp is SendAuth.Resp ) {
            // A failed or cancelled auth sends nothing, but the activity still finishes.
            if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
                val intent = Intent(PAY_RESULT_ACTION)
                intent.setPackage(packageName)
                // With code abc this extra holds javascript:onWeixinAuth('abc'); it reuses the pay
                // broadcast action.
                intent.putExtra("action", "javascript:onWeixinAuth('" + resp.code + "')")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
        finish()
    }
}
