// Stand-in for the bank's shared-purse pay SDK, a billing service that can't be had here: pay()
// answers through the listener that nothing was paid. Only a test may set another answer.
package com.purse.ccbsharedpursesdk.pay

import android.app.Activity

import com.purse.ccbsharedpursesdk.message.CcbPayResultListener

class CcbSharedPursePay private constructor(private val builder: Builder) {

    fun pay() {
        builder.listener?.sendMessage(answer)
    }

    class Builder {
        var activity: Activity? = null
        var listener: CcbPayResultListener? = null
        var params: String? = null

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setListener(listener: CcbPayResultListener) = apply { this.listener = listener }
        fun setParams(params: String) = apply { this.params = params }
        fun build() = CcbSharedPursePay(this)
    }

    companion object {
        const val UNPAID = "{\"SUCCESS\":\"false\",\"ERRMSG\":\"未支付\"}"

        var answer = UNPAID
    }
}
