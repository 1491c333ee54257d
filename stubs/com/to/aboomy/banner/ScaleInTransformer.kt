// Stand-in for the banner library's page transformer: pages beside the current one are drawn a little smaller.
package com.to.aboomy.banner

import android.view.View
import androidx.viewpager.widget.ViewPager

class ScaleInTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        val offset = Math.min(Math.abs(position), 1f)
        val scale = 1f - MIN_SCALE_LOSS * offset
        page.scaleX = scale
        page.scaleY = scale
    }

    private companion object {
        const val MIN_SCALE_LOSS = 0.15f
    }
}
