/*
 * Fields of the SJSW01 request, answered by WwwSJSW01Response; each field starts null until set.
 */
package com.ld.android.ccb.data

import com.symetor.sdk.SdkRequest

/**
 * 建设银行账户查询 (SJSW01)
 */
class WwwSJSW01Request : SdkRequest<WwwSJSW01Response>() {
    var BRANCHID: String? = null
    var TrdPt_Pltfrm_OrCd: String? = null
    var Txn_Fcn_No: String? = null
    var TrdPCt_ID_ID: String? = null
}
