// Stand-in for the bank (CCB) SDK's key check, which no registry serves. Like a licence server that
// can't be reached, it always refuses; CCBSDK only logs the answer.
package com.symetor.crypto.tp.tool

import android.content.Context

class eSafeLib(val context: Context, val appkey: String) {
    fun verify(): Boolean = false
}
