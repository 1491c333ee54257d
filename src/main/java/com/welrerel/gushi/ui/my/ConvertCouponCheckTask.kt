/*
 * Runs AccountManager.checkAutoCoupon for a ConvertCouponActivity when executed as a Runnable,
 * with a callback whose success and error handlers do nothing.
 */
package com.welrerel.gushi.ui.my

import com.welrerel.gushi.manager.AccountManager

internal class ConvertCouponCheckTask(private val activity: ConvertCouponActivity) : Runnable {
  override fun run() {
    AccountManager.getInstance().checkAutoCoupon(activity, ConvertCouponCheckCallback())
  }

  class ConvertCouponCheckCallback : AccountManager.ConvertCodeCallback {

    override fun Error(msg: String, code: Int) {
    }

    override fun Success() {
    }
  }
}
