/*
 * Holds the SJSW09 answer's BindCust entries, an empty list by default.
 */
package com.ld.android.ccb.data

import com.symetor.sdk.SdkResponse

class WwwSJSW09Response : SdkResponse() {
    var Bind_Cust_Array: List<BindCust> = emptyList()

    class BindCust {
        var Svc_ID: String? = null
    }
}
