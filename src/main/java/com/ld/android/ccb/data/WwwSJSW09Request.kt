/*
 * Fields of the SJSW09 request, answered by WwwSJSW09Response; the tests expect Crdt_No, Crdt_TpCd
 * and Cst_Nm to be copied from the SJSW01 answer.
 */
package com.ld.android.ccb.data

import com.symetor.sdk.SdkRequest

/**
 * 建设银行客户绑定信息查询 (SJSW09)
 */
class WwwSJSW09Request : SdkRequest<WwwSJSW09Response>() {
    var BRANCHID: String? = null
    var TrdPt_Pltfrm_OrCd: String? = null
    var Txn_Fcn_No: String? = null
    var Crdt_No: String? = null
    var Crdt_TpCd: String? = null
    var Cst_Nm: String? = null
    var Rsrv_Bmp_ECD: String? = null
}
