package com.welrerel.gushi.utils

import android.content.Context

object DensityUtils {
    @JvmStatic
    fun dp2px(ctx: Context?, dp: Double): Int {
        val density = ctx?.resources?.displayMetrics?.density ?: 1f
        return (dp * density + 0.5).toInt()
    }
}
