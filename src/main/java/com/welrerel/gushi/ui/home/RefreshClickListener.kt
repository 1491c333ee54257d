/*
 * Handles the refresh button: when a presenter exists it clears the presenter's cache and asks it
 * to refresh, and in either case it then tells the fragment's course adapter to redraw its current
 * list.
 */
package com.welrerel.gushi.ui.home

import android.view.View
import com.welrerel.gushi.mvp.presenter.CoursePresentImpl

/**
 * 刷新点击监听器
 */
internal class RefreshClickListener(private val fragment: HomeFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // 清除缓存并刷新
        HomeFragment.getPresenter(fragment)?.let { presenter ->
            (presenter as CoursePresentImpl).clearCache()
            presenter.refresh()
        }
        // 更新适配器
        fragment.courseAdapter?.notifyDataSetChanged()
    }
}
