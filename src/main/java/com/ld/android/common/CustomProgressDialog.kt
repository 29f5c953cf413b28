/*
 * Dialog that shows the progress_dialog layout centered with a fixed loading message.
 */
package com.ld.android.common

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.TextView

class CustomProgressDialog: Dialog {

    constructor(context: Context): super(context, R.style.progress_dialog)

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        this.setContentView(R.layout.progress_dialog)
        this.window!!.attributes.gravity = Gravity.CENTER
        val tvMsg = this.findViewById<TextView>(R.id.id_tv_loadingmsg)
        tvMsg.text = "卖力加载中"
    }

    /**
     * Any loss of window focus dismisses the dialog.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            dismiss();
        }
    }
}
