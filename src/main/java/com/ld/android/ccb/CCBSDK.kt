/*
 * Keeps process-wide CCB SDK state in a companion object, filled in by one start-up call.
 */
package com.ld.android.ccb

import android.app.Application
import android.util.Log

import com.symetor.crypto.tp.tool.eSafeLib
import com.symetor.sdk.SdkManager

class CCBSDK{


    companion object {
        public  lateinit var appkey:String
        public  lateinit var esafe:eSafeLib

        /**
         * Must run before appkey or esafe is read, since lateinit throws until then; verify's
         * result is only logged.
         */
        fun _PLUGIN_ACTION_APP_STARTED(app: Application, appkey:String ) {
            this.appkey=appkey
            SdkManager.getInstance().initialize(app,appkey)
            esafe = eSafeLib(app.getApplicationContext(),appkey);
            Log.i("esafe", "esafe初始化: "+esafe.verify());

        }
    }
}
