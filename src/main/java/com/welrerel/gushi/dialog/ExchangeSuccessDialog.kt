/*
 * Confirms a successful exchange. The duration button logs an event, sends a local broadcast and
 * calls the listener. The other button only dismisses, without calling it.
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

class ExchangeSuccessDialog(context: Context, callback: OnOkListener) : Dialog(context) {

    /**
     * Held as nullable, although the constructor requires a non-null value, so it is invoked with
     * ?.
     */
    val callback: OnOkListener? = callback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_exchange_success)
        setCanceledOnTouchOutside(false)

        findViewById<Button>(R.id.btn_viptime).setOnClickListener {
            dismiss()
            UMPostUtils.onEvent(context, "vip_exchange_succeed_duration_click")
            // Only receivers registered with LocalBroadcastManager for exactly "ACIONT_JUMP_MY"
            // get this. Receivers registered through the system broadcast mechanism do not.
            val intent = Intent("ACIONT_JUMP_MY")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            callback?.onOk()
        }

        findViewById<TextView>(R.id.ok_btn).setOnClickListener {
            dismiss()
        }

    }

    interface OnOkListener{
        fun onOk()
    }
}
