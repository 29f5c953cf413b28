/*
 * Receives WeChat's payment callback Intent, hands it to the IWXAPI from IWXAPICreator and, on any
 * response, broadcasts the error code and a JavaScript call for the page before finishing. The
 * TextView only gives the activity a content view; nothing writes text to it here.
 */
package com.dordato.zhnf.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.TextView

import com.dordato.zhnf.Config
import com.ld.android.common.IWXAPICreator
import com.ld.android.common.PAY_RESULT_ACTION
import com.ld.android.common.PAY_RESULT_KEY
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate; onNewIntent's !! relies on Android always running onCreate first.
     */
    private var api: IWXAPI? = null
    private lateinit var mResultTextView: TextView;

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mResultTextView = TextView(this)
        setContentView(mResultTextView)

        api = IWXAPICreator.getInstance(this, Config.appId)
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest delivery to this instance.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        Log.d("ywapp", "pay finish")
        // Sent for every result, success or not; the receiver reads errCode under PAY_RESULT_KEY.
        val intent = Intent(PAY_RESULT_ACTION)
        intent.setPackage(packageName)
        intent.putExtra(PAY_RESULT_KEY, resp.errCode)
        intent.putExtra("action", "javascript:gotoPayResult()")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }

}
