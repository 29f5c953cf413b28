/*
 * Drives WeChat login and pay under Robolectric. The page's payer interface makes the app send a
 * request, and a dynamic proxy around the SDK API records it. answer() then plays WeChat's reply
 * by launching the entry activity with the extras WeChat would send. Results are read from the web
 * view's last loaded URL and from the pay-result local broadcasts, which both @Before methods
 * capture before any test body runs.
 */
package com.dordato.zhnf

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.dordato.zhnf.wxapi.Payer
import com.dordato.zhnf.wxapi.WXEntryActivity
import com.dordato.zhnf.wxapi.WXPayEntryActivity
import com.ld.android.common.IWXAPICreator
import com.ld.android.common.PAY_RESULT_ACTION
import com.ld.android.common.PAY_RESULT_KEY
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import com.tencent.mm.opensdk.channel.a.a as Checksum

class WeChatTest : AppTest() {
    private val a = startMain(grant = false).get()
    /**
     * The object the page script reaches under the name payer; the tests call it as the page
     * would.
     */
    private val payer = web(a).getJavascriptInterface("payer") as Payer
    private val sent = mutableListOf<BaseReq>()

    /** Records what the app hands the SDK, which still does the sending (WeChat is not installed). */
    @Before
    fun recordRequests() {
        // The API is held in a static field, so it is cleared first and real is built fresh rather
        // than being a proxy an earlier test left there; the proxy then takes its place, records
        // each sendReq argument and forwards every call to real.
        val field = IWXAPICreator::class.java.getDeclaredField("mApi").apply { isAccessible = true }
        field.set(null, null)
        val real = IWXAPICreator.getInstance(app, Config.appId)
        field.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq") sent += args[0] as BaseReq
            // Java's Proxy passes null args for methods without parameters, and the spread needs
            // an array.
            m.invoke(real, *(args ?: arrayOf()))
        })
    }

    /** WeChat's answer, as it starts the app's entry activity. */
    private fun answer(resp: BaseResp, activity: Class<out Activity>): Activity {
        val extras = Bundle().apply { resp.toBundle(this) }
        // These extras, with the checksum over the SDK version and package, make the SDK accept
        // the intent as coming from WeChat itself.
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        extras.putString("_mmessage_appPackage", "com.tencent.mm")
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT)
        extras.putByteArray("_mmessage_checksum", Checksum.a(null, Build.SDK_INT, "com.tencent.mm"))
        val entry = Robolectric.buildActivity(activity, Intent(app, activity).putExtras(extras)).setup().get()
        // Runs work the entry activity posted to the main thread, such as the page call or the
        // broadcast, before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return entry
    }

    private val broadcasts = mutableListOf<Intent>()

    @Before
    fun recordBroadcasts() = LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
    }, IntentFilter(PAY_RESULT_ACTION))

    @Test
    fun payWithWeChatSendsPayReqAndShowsThePayResult() {
        payer.payWithWeChat("wxapp", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign")
        // single() also fails the test if the call sent no request or more than one.
        val req = sent.single() as PayReq
        assertEquals(listOf("wxapp", "partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign))

        answer(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }, WXPayEntryActivity::class.java)
        assertEquals("javascript:gotoPayResult()", web(a).lastLoadedUrl)
        // A cancelled payment still broadcasts, so both answers appear in order; the default 1
        // tells a missing result extra apart from 0 and -2.
        answer(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
        assertEquals(listOf(0, -2), broadcasts.map { it.getIntExtra(PAY_RESULT_KEY, 1) })
    }

    @Test
    fun loginWithWxSendsAuthAndPassesTheCode() {
        payer.loginWithWx()
        assertEquals("snsapi_userinfo", (sent.single() as SendAuth.Req).scope)

        // A refused login finishes the entry activity and broadcasts nothing.
        val refused = answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED }, WXEntryActivity::class.java)
        assertTrue(refused.isFinishing)
        assertEquals(0, broadcasts.size)

        // A successful answer hands its code to the page's onWeixinAuth as a quoted JS string.
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "abc" }, WXEntryActivity::class.java)
        assertEquals("javascript:onWeixinAuth('abc')", web(a).lastLoadedUrl)
    }
}
