/*
 * Runnable that hands a VipHelpActivity to AccountManager.checkAutoVipCode with a fresh callback
 * on each run.
 */
package com.welrerel.gushi.ui.my

import com.welrerel.gushi.manager.AccountManager

class VipHelpCodeCheckTask(private val activity: VipHelpActivity) : Runnable {

    override fun run() {
        AccountManager.getInstance().checkAutoVipCode(activity, VipHelpCodeCallback())
    }

    class VipHelpCodeCallback : AccountManager.ConvertCodeCallback {
        override fun Success() {}

        /**
         * Both callbacks are empty, so msg and code go unused.
         */
        override fun Error(msg: String, code: Int) {}

    }


}
