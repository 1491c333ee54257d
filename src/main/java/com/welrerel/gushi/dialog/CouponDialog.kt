/*
 * Shows a popup that logs a show event, then either sends the user to CouponHelpActivity and
 * notifies the optional listener, or just closes from the close image without telling the
 * listener.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.my.CouponHelpActivity

class CouponDialog(context: Context, val listener: OkListener?) : Dialog(context) {
    interface OkListener {
        fun onOk()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.coupondialog_layout)
        setCanceledOnTouchOutside(false)
        // Logged in onCreate, which Dialog runs only on the first show of an instance, so showing
        // the same dialog object again does not log another show event.
        UMPostUtils.onEvent(context, "purchase_all_exit_pop_show")
        findViewById<Button>(R.id.btn_getcoupon).setOnClickListener { v ->
            UMPostUtils.onEvent(context, "purchase_all_exit_pop_click")
            dismiss()
            context.startActivity(Intent(context, CouponHelpActivity::class.java))
            listener?.onOk()
        }
        findViewById<ImageView>(R.id.close_img).setOnClickListener { v -> dismiss() }
    }
}
