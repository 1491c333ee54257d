/*
 * Click listener that closes the player activity by finishing it.
 */
package com.welrerel.gushi.ui.play

import android.view.View

internal class FinishClickListener(private val activity: PlayerActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
