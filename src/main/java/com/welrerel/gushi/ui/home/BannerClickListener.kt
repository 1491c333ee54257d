/*
 * Handles a click on the home banner container by logging a banner_click event and then, when the
 * fragment already has a presenter, opening the VIP page through it.
 */
package com.welrerel.gushi.ui.home

import android.view.View
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.mvp.presenter.CoursePresentImpl

/**
 * Banner点击监听器
 */
internal class BannerClickListener(private val fragment: HomeFragment) : View.OnClickListener {

    // 跳转到 VIP 页面
    override fun onClick(view: View) {
        UMPostUtils.onEvent(fragment.requireActivity(), "banner_click")
        // The presenter is null until onActivityCreated, so an earlier click only logs the event.
        HomeFragment.getPresenter(fragment)?.let { presenter ->
            (presenter as CoursePresentImpl).openVipPage(fragment.requireActivity())
        }
    }
}
