/*
 * Runnable asking the AccountManager singleton to check the auto VIP code for a
 * ConvertVipActivity.
 */
package com.welrerel.gushi.ui.my

import com.welrerel.gushi.manager.AccountManager

class ConvertVipCodeCheckTask(private val activity: ConvertVipActivity) : Runnable {

    override fun run() {
        AccountManager.getInstance().checkAutoVipCode(activity, ConvertVipCodeCallback())
    }

    class ConvertVipCodeCallback : AccountManager.ConvertCodeCallback {
        /**
         * Success and Error have empty bodies, so the check's outcome is dropped here.
         */
        override fun Success() {}

        override fun Error(msg: String, code: Int) {}

    }


}
