/*
 * Shows a code-entry result popup that logs its first show. The duration button closes it, logs
 * the click, broadcasts ACIONT_JUMP_MY within the app and calls onClose, while the ok text clears
 * the clip value and closes without calling back.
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

/**
 * The view-time button hands control to the callback, which may be null.
 */
class VipCodeDialog(context: Context, callback: Callback2?) : Dialog(context) {
    interface Callback2 {
        fun onClose()
    }
    /**
     * Assigned once in init from the constructor argument; the private setter means only this
     * class could change it afterwards.
     */
    var callback: Callback2? = null
        private set
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.entervipcodedialog_layout)
        setCanceledOnTouchOutside(false)
        UMPostUtils.onEvent(context, "enter_vipcode-pop_show")
        findViewById<Button>(R.id.btn_viptime).setOnClickListener { v ->
            dismiss()
            UMPostUtils.onEvent(context, "enter_vipcode-pop_duration_click")
            //发送广播
            val i = Intent("ACIONT_JUMP_MY")
            LocalBroadcastManager.getInstance(context).sendBroadcast(i)
            callback?.onClose()
        }
        // onClose is not called on this path; only the duration button reaches it.
        findViewById<TextView>(R.id.ok_txt).setOnClickListener { v ->
            AccountManager.getInstance().clearClipValue(context)
            dismiss()
        }
    }

    init {
        this.callback = callback
    }
}
