// Stand-in for the banner library's page indicator: one dot per page, the current one in the selected colour.
package com.to.aboomy.banner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class IndicatorView(context: Context?) : View(context) {
    private var indicatorColor = Color.GRAY
    private var indicatorSelectorColor = Color.WHITE
    private var pageCount = 0
    private var currentPage = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = 3 * resources.displayMetrics.density

    /** Colour of the dots of the pages not shown. */
    fun setIndicatorColor(color: Int): IndicatorView {
        indicatorColor = color
        invalidate()
        return this
    }

    /** Colour of the dot of the page shown. */
    fun setIndicatorSelectorColor(color: Int): IndicatorView {
        indicatorSelectorColor = color
        invalidate()
        return this
    }

    internal fun update(count: Int, current: Int) {
        pageCount = count
        currentPage = current
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = (pageCount * 4 * radius).toInt()
        val h = (4 * radius).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until pageCount) {
            paint.color = if (i == currentPage) indicatorSelectorColor else indicatorColor
            canvas.drawCircle((4 * i + 2) * radius, height / 2f, radius, paint)
        }
    }
}
