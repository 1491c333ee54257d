// Stand-in for the banner library's view: a ViewPager of pages built by a page factory, with an indicator.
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
    var pageFactory: hh1gggg111? = null
        private set
    var pages: List<*> = emptyList<Any>()
        private set
    var autoPlay = false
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
    fun hh1gggg111(indicator: IndicatorView): Banner {
        this.indicator?.let { removeView(it) }
        this.indicator = indicator
        indicator.update(pages.size, viewPager.currentItem)
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        return this
    }

    fun hh1gggg111(factory: hh1gggg111): Banner {
        pageFactory = factory
        return this
    }

    /** Left and right page margins in px; neighbouring pages show in them. */
    fun hh1gggg111(left: Int, right: Int): Banner {
        viewPager.setPadding(left, 0, right, 0)
        viewPager.clipToPadding = false
        return this
    }

    /** [autoPlay] is only kept (no timer); [transformer] is applied to the pages. */
    fun hh1gggg111(autoPlay: Boolean, transformer: ScaleInTransformer): Banner {
        this.autoPlay = autoPlay
        viewPager.setPageTransformer(false, transformer)
        return this
    }

    /** Shows one page per item, in list order, starting at the first. */
    fun setPages(list: List<*>): Banner {
        pages = ArrayList(list)
        viewPager.adapter = PageAdapter(pages)
        indicator?.update(pages.size, 0)
        return this
    }

    fun hh1gggg111(listener: ViewPager.OnPageChangeListener) {
        viewPager.addOnPageChangeListener(listener)
    }

    private inner class PageAdapter(private val items: List<*>) : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A null item (e.g. a missing image URL) is handed to the factory as "".
            val view = pageFactory?.hh1gggg111(container.context, position, items[position] ?: "")
                ?: View(container.context)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
