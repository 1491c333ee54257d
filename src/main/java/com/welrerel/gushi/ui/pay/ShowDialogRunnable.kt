/*
 * Builds and shows a new KnownDialog over the activity each run.
 */
package com.welrerel.gushi.ui.pay

import com.welrerel.gushi.dialog.KnownDialog

internal class ShowDialogRunnable(private val activity: BuyActivity) : Runnable {
    override fun run() {
        KnownDialog(activity).show()
    }
}
