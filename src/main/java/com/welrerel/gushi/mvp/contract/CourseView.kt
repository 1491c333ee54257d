package com.welrerel.gushi.mvp.contract

import com.welrerel.gushi.bean.BannerDo
import com.welrerel.gushi.bean.CourseDo

/** Home screen; every call may come from a background thread. */
interface CourseView {
    fun onCoursesUpdated()
    fun onLoadFailed(msg: String)
    fun showLoadingLayout()
    fun showCourse(courseDo: CourseDo)
    fun onBannersLoaded(bannerList: List<BannerDo>)
}
