package com.welrerel.gushi.ui.main

import android.view.View
import android.widget.ImageView
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager

/**
 * 根据登录状态显示或隐藏领取VIP的浮动入口
 */
internal class VipButtonUpdater(private val mainActivity: com.welrerel.gushi.ui.main.MainActivity) :
    Runnable {
    override fun run() {
        // The entry is hidden only while logged in after a VIP code was converted. Every other case
        // shows it and logs float_box_show.
        if (AccountManager.instance.loginState != AccountManager.LoginStateEnum.NOLOGIN) {
            if (App.vipCodeConverted) {
                mainActivity.findViewById<ImageView>(R.id.img_getvip).visibility = View.GONE
            } else {
                UMPostUtils.onEvent(mainActivity, "float_box_show")
                mainActivity.findViewById<ImageView>(R.id.img_getvip).visibility = View.VISIBLE
            }
        } else {
            UMPostUtils.onEvent(mainActivity, "float_box_show")
            mainActivity.findViewById<ImageView>(R.id.img_getvip).visibility = View.VISIBLE
        }
    }
}
