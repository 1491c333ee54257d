/*
 * A themed dialog shown over an Activity with four actions, each logging its own event except
 * close. Get-VIP opens VipHelpActivity. Buy starts BuyActivity for a result from the stored
 * activity. Retry casts the callback to PlayerActivity.RetryCallback and calls retry. Every action
 * dismisses the dialog.
 */
package com.welrerel.gushi.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.my.ConvertCouponActivity
import com.welrerel.gushi.ui.my.VipHelpActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.ui.play.PlayerActivity

class VipTryDialog(act: Activity, val callback: Callback?) : Dialog(act, R.style.VipTryDialogTheme) {
    private var source = "player"
    /**
     * Kept as an Activity because startActivityForResult needs one, while the dialog's context is
     * only a Context. The private setter means only init assigns it.
     */
    var activity:Activity?= null
        private set

    init {
        activity = act
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_vip_try)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_getvip).setOnClickListener {
            UMPostUtils.onEvent(context, "try_mask_get_vip_click")
            // This is a plain start from the dialog's context, so no result comes back, unlike the
            // buy button.
            val intent = Intent(context, VipHelpActivity::class.java)
            context.startActivity(intent)
            dismiss()
        }

        findViewById<Button>(R.id.btn_buyvip).setOnClickListener {
            UMPostUtils.onEvent(context, "try_mask_perchase_click")
            // BuyActivity's result goes to activity's onActivityResult under BUY_REQUESTCODE,
            // and that handler must match this code.
            activity?.startActivityForResult(Intent(context, BuyActivity::class.java),ConvertCouponActivity.BUY_REQUESTCODE)
            dismiss()
        }

        findViewById<ImageView>(R.id.img_retry_player).setOnClickListener {
            UMPostUtils.onEvent(context, "try_mask_retry_click")
            (callback as PlayerActivity.RetryCallback?)?.retry()
            dismiss()
        }

        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dismiss()
        }
    }

     /**
      * An empty marker type; the retry button casts it to PlayerActivity.RetryCallback to reach
      * retry().
      */
     interface Callback {

    }
}
