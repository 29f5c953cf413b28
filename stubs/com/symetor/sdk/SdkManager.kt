// Stand-in for the bank (CCB) SDK's SdkManager, which no registry serves: it keeps the application
// and the app key that CCBSDK hands it at start, and does nothing else with them.
package com.symetor.sdk

import android.app.Application

class SdkManager private constructor() {
    var app: Application? = null
        private set
    var appkey: String? = null
        private set

    fun initialize(app: Application, appkey: String) {
        this.app = app
        this.appkey = appkey
    }

    companion object {
        private val instance = SdkManager()

        @JvmStatic
        fun getInstance(): SdkManager = instance
    }
}
