/*
 * Shared broadcast action and extra key for the WeChat entry activities, plus a file-sharing
 * helper.
 */
package com.ld.android.common

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import java.io.File

val PAY_RESULT_ACTION = "wechat pay result"
val PAY_RESULT_KEY= "wechat pay result key"


fun LDActivity.exposeFile(file: File, intent: Intent, read: Boolean=true, write: Boolean=false):Uri{
    if (Build.VERSION.SDK_INT >= 24){
        if(read)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if(write)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        return FileProvider.getUriForFile(this, file_provider, file)
    } else
        return Uri.fromFile(file)
}
