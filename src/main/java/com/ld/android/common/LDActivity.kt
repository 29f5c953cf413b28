/*
 * Lets subclasses pass a callback with a permission request or an activity launch instead of
 * handling request codes themselves. Each string key is mapped to a request code, the callback is
 * stored under that code, and the matching override runs it when the result arrives.
 */
package com.ld.android.common

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

abstract class LDActivity : AppCompatActivity() {
    private val permissionResultListeners = mutableMapOf<Int, () -> Unit>()
    private val activityResultListeners = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private val activityResultListenerKeys = mutableMapOf<String, Int>()
    abstract val file_provider: String

    fun checkPermission(permission: String, key: String, handler: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // A key keeps its code for the activity's life, and a new key gets the next number:
            // the first key gets 1 and the second gets 2. The same table serves both kinds of
            // request.
            val code = activityResultListenerKeys[key] ?: (activityResultListenerKeys.size + 1).apply {
                activityResultListenerKeys[key] = this
            }
            permissionResultListeners[code] = handler
            requestPermissions(arrayOf(permission), code)
        } else {
            handler()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The handler runs only when the first permission is granted; on denial nothing is called.
        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            permissionResultListeners[requestCode]?.invoke()
    }

    fun startActivityForResult(intent: Intent, key: String, handler: (Int, Intent?) -> Unit) {
        val code = activityResultListenerKeys[key] ?: (activityResultListenerKeys.size + 1).apply {
            activityResultListenerKeys[key] = this
        }
        activityResultListeners[code] = handler
        startActivityForResult(intent, code)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The handler is called for every result code, including cancellation.
        activityResultListeners[requestCode]?.invoke(resultCode, data)
    }

}
