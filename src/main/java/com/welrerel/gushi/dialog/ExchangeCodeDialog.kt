/*
 * Shows a popup with two exits: the duration button closes it, logs a click, broadcasts
 * ACIONT_JUMP_MY inside the app and then calls the optional listener, while the ok text clears the
 * clip value through AccountManager and closes without a callback.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager

class ExchangeCodeDialog(context: Context, val listener: OkListener?) : Dialog(context) {
    interface OkListener {
        fun onOk()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.exchangeok_layout)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_viptime).setOnClickListener { v ->
            dismiss()
            UMPostUtils.onEvent(context, "code_exchanged_duration_click")
            //发送广播
            val i = Intent("ACIONT_JUMP_MY")
            // LocalBroadcastManager delivers only to receivers registered in this process whose
            // filter matches this exact action string.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i)

            listener?.onOk()
        }
        findViewById<TextView>(R.id.ok_txt).setOnClickListener { v ->
            AccountManager.getInstance().clearClipValue(context)
            dismiss()
        }
    }
}
