/*
 * Holds an SJSW01 answer's fields as nullable strings, so a field that is absent stays null.
 */
package com.ld.android.ccb.data

import com.symetor.sdk.SdkResponse

class WwwSJSW01Response : SdkResponse() {
    var Dep_Acdn_Cd: String? = null
    var Crdt_No: String? = null
    var Crdt_TpCd: String? = null
    var Cst_AccNo_ShrtNm: String? = null
    var Avl_Bal: String? = null
}
