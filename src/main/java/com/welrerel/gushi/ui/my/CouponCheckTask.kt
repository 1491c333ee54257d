/*
 * Runs AccountManager.checkAutoCoupon for a CouponHelpActivity when executed as a Runnable; the
 * result callback ignores both success and error.
 */
package com.welrerel.gushi.ui.my

import com.welrerel.gushi.manager.AccountManager

internal class CouponCheckTask(private val activity: CouponHelpActivity) : Runnable {
  override fun run() {
    AccountManager.getInstance().checkAutoCoupon(activity, CouponCheckCallback())
  }

  class CouponCheckCallback : AccountManager.ConvertCodeCallback {
    override fun Error(msg: String, code: Int) {
    }

    override fun Success() {
    }
  }
}
