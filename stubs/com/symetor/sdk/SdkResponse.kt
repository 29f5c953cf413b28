// Stand-in for the bank (CCB) SDK's response base: the answer's fields, printable as JSON.
package com.symetor.sdk

import com.google.gson.Gson

abstract class SdkResponse {
    fun toJson(): String = Gson().toJson(this)
}
