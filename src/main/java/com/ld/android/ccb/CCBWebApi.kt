/*
 * Lets a web page in an LDWebViewActivity reach the bank SDK and get results back only by running
 * named global JavaScript callbacks through runJs. ccbPay starts a shared-purse payment and passes
 * each SDK message to ccbPay_callback. getCCBAccountInfo chains two requests, with the sjsw01
 * result feeding the sjsw09 request, and reports to getCCBAccountInfo_callback. Text arguments go
 * through escapeJs before they are placed inside single-quoted JS strings.
 */
package com.ld.android.ccb

import android.util.Log

import com.symetor.sdk.ResultListener
import com.google.gson.Gson
import com.ld.android.ccb.data.WwwSJSW01Request
import com.ld.android.ccb.data.WwwSJSW01Response
import com.ld.android.ccb.data.WwwSJSW09Request
import com.ld.android.ccb.data.WwwSJSW09Response
import com.ld.android.common.LDWebViewActivity
import com.purse.ccbsharedpursesdk.message.CcbPayResultListener
import com.purse.ccbsharedpursesdk.pay.CcbSharedPursePay

class CCBWebApi {
    /**
     * Holds no state, so each call stands alone and works only with the activity passed to it.
     */
    companion object {
        // 转义后放进JS单引号字符串, 防止注入
        private fun escapeJs(value: String?): String =
                value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

        /**
         * @功能描述:建设银行共享钱包支付,同时监听通知
         */
        fun ccbPay(mContext: LDWebViewActivity,  params: String) {
            CcbSharedPursePay.Builder()
                    .setActivity(mContext)
                    .setListener(object : CcbPayResultListener {
                        override fun sendMessage(message: String) {
                            Log.i("ccb_sdk1", message)
                            // The message is escaped before it is placed inside the quotes. A null
                            // message would be passed as the text null, because escapeJs calls
                            // toString on it.
                            mContext.runJs("ccbPay_callback('${escapeJs(message)}')")
                        }
                    })
                    .setParams(params)
                    .build()
                    .pay()
        }

        /**
         * The page callback always takes three arguments (service id, available balance, error
         * text). On success the first two are set and the error is null. On any reported failure
         * the first two are null and only the error text is set.
         */
        fun getCCBAccountInfo(mContext: LDWebViewActivity,  branch_id: String,  app_id: String,  user_id: String) {
            val request = WwwSJSW01Request().apply {
                BRANCHID = branch_id
                TrdPt_Pltfrm_OrCd = app_id
                Txn_Fcn_No = "06"
                TrdPCt_ID_ID = user_id
            }
            Log.i("ccb_sdk", "调用sjsw01接口, 参数: \n" + Gson().toJson(request.toMap()))
            request.send(object : ResultListener<WwwSJSW01Response?>() {
                override fun onExecuted(wwwSJSW01Response: WwwSJSW01Response?, e: Exception?) {
                    // The second request is built only inside this callback, so it never starts
                    // before the first result is known.
                    if (wwwSJSW01Response != null) {
                        // Dep_Acdn_Cd 值为3时, 账户不存在
                        if (wwwSJSW01Response.Dep_Acdn_Cd == "3") {
                            mContext.runJs("getCCBAccountInfo_callback(null, null,'账户不存在')")
                            return
                        }
                        println(wwwSJSW01Response.toJson())
                        val request: WwwSJSW09Request = WwwSJSW09Request().apply {
                            BRANCHID = branch_id
                            TrdPt_Pltfrm_OrCd = app_id
                            Txn_Fcn_No = "02"
                            // The credential number, credential type and customer name come from
                            // the first response and are not taken from the caller.
                            Crdt_No = wwwSJSW01Response.Crdt_No
                            Crdt_TpCd = wwwSJSW01Response.Crdt_TpCd
                            Cst_Nm = wwwSJSW01Response.Cst_AccNo_ShrtNm
                            Rsrv_Bmp_ECD = "110000000000000000000"
                        }
                        Log.i("ccb_sdk", "调用sjsw09接口, 参数: \n" + Gson().toJson(request.toMap()))
                        request.send(object : ResultListener<WwwSJSW09Response?>() {
                            override fun onExecuted(response: WwwSJSW09Response?, exception: Exception?) {
                                if (response != null) {
                                    // 获取绑定的客户信息
                                    val array = response.Bind_Cust_Array
                                    // Only the first bound customer entry is used, even when the
                                    // array holds several.
                                    if (!array.isEmpty()) {
                                        // 获取客户绑定信息-客户编号
                                        val svcId = response.Bind_Cust_Array.get(0).Svc_ID
                                        // The balance comes from the first response, because the
                                        // second response is used only for the service id.
                                        val avlBal = wwwSJSW01Response.Avl_Bal
                                        mContext.runJs("getCCBAccountInfo_callback('${escapeJs(svcId)}', $avlBal, null)")
                                    } else {
                                        mContext.runJs("getCCBAccountInfo_callback(null,null, '账户信息为空')")
                                    }
                                } else {
                                    // 出现错误，把错误信息回传给网页
                                    if (exception != null) mContext.runJs("getCCBAccountInfo_callback(null, null,'${escapeJs(exception.message)}')")
                                }
                            }
                        })
                    } else {
                        // 出现错误，把错误信息回传给网页
                        if (e != null) mContext.runJs("getCCBAccountInfo_callback(null, null,'${escapeJs(e.message)}')")
                    }
                }
            })
        }
    }
}
