// Stand-in for the banner library's view: a ViewPager of pages built by a HolderCreator, with an indicator.
package com.to.aboomy.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val viewPager = ViewPager(context)
    var indicator: IndicatorView? = null
        private set
    private var holderCreator: HolderCreator? = null
    var pages: List<*> = emptyList<Any>()
        private set

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator?.update(pages.size, position)
            }
        })
    }

    /** Replaces the indicator shown at the bottom centre. */
    fun setIndicator(indicator: IndicatorView): Banner {
        this.indicator?.let { removeView(it) }
        this.indicator = indicator
        indicator.update(pages.size, viewPager.currentItem)
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        return this
    }

    fun setHolderCreator(creator: HolderCreator): Banner {
        holderCreator = creator
        return this
    }

    /** Neighbouring pages show [multiWidth] px wide on each side, [pageMargin] px apart. */
    fun setPageMargin(multiWidth: Int, pageMargin: Int): Banner {
        viewPager.setPadding(multiWidth, 0, multiWidth, 0)
        viewPager.pageMargin = pageMargin
        viewPager.clipToPadding = false
        return this
    }

    fun setPageTransformer(reverseDrawingOrder: Boolean, transformer: ViewPager.PageTransformer): Banner {
        viewPager.setPageTransformer(reverseDrawingOrder, transformer)
        return this
    }

    /** Shows one page per item, in list order, starting at the first. */
    fun setPages(list: List<*>): Banner {
        pages = ArrayList(list)
        viewPager.adapter = PageAdapter(pages)
        indicator?.update(pages.size, 0)
        return this
    }

    fun setOuterPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        viewPager.addOnPageChangeListener(listener)
    }

    private inner class PageAdapter(private val items: List<*>) : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A null item (e.g. a missing image URL) is handed to the creator as "".
            val view = holderCreator?.createView(container.context, position, items[position] ?: "")
                ?: View(container.context)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
