/*
 * Shows a help popup whose add button logs a click event chosen by the page it was opened from,
 * opens VipHelpActivity, dismisses and calls the empty onClosed hook, while the close image only
 * dismisses.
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
import com.welrerel.gushi.ui.my.VipHelpActivity

class VipHelpDialog(context: Context, page: String) : Dialog(context) {
    /**
     * The init block replaces this default because it is declared later and so runs after this
     * initializer, so the constructor argument always wins.
     */
    private var page = "player"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.viphelpdialog_layout)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_add).setOnClickListener { v ->
            when (page) {
                "home" -> UMPostUtils.onEvent(
                    context,
                    "fp_vip_pop_wechat_click"
                )

                "player" -> UMPostUtils.onEvent(
                    context,
                    "free_video_vip_pop_wechat_click"
                )
            }
            context.startActivity(Intent(context, VipHelpActivity::class.java))
            dismiss()
            onClosed()
        }
        findViewById<ImageView>(R.id.close_img).setOnClickListener { v -> dismiss() }
    }

    // Called after the add button has closed the dialog; does nothing.
    fun onClosed() {}

    init {
        this.page = page
    }
}
