/*
 * Drives the home screen: loadCourses shows the loading layout, fetches course/list into the
 * shared CourseData, and only after that fetches banner/list. Banners found are kept for later
 * taps and handed to the view; with none, or on a banner error, the first course is shown instead.
 * View calls come from Backend's network thread.
 */
package com.welrerel.gushi.mvp.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.bean.BannerDo
import com.welrerel.gushi.bean.CourseListEntity
import com.welrerel.gushi.manager.Backend
import com.welrerel.gushi.mvp.contract.CoursePresenter
import com.welrerel.gushi.mvp.contract.CourseView
import com.welrerel.gushi.ui.my.VipHelpActivity
import com.welrerel.gushi.ui.pay.BuyActivity

/**
 * Loads the course list into CourseData, then the banners; with no banner the first course is shown.
 */
class CoursePresentImpl(private val view: CourseView, private val context: Context) : CoursePresenter {
    private val gson = Gson()
    /**
     * The banners last handed to the view; openVipPageForBanner indexes into this list, so
     * positions follow the order given to onBannersLoaded.
     */
    private var banners: List<BannerDo> = emptyList()

    fun clearCache() {
        // Clears the shared CourseData as well as this presenter's banners.
        CourseData.setCourseList(null)
        banners = emptyList()
    }

    fun loadCourses() {
        view.showLoadingLayout()
        Backend.get("course/list", object : Backend.Callback {
            override fun success(json: String) {
                val entity = gson.fromJson(json, CourseListEntity::class.java)
                CourseData.setCourseList(entity)
                view.onCoursesUpdated()
                // Banners load only after the courses succeed; a course error never fetches
                // banners.
                loadBanners(entity)
            }

            override fun error(msg: String, code: Int) {
                view.onLoadFailed(msg)
            }
        })
    }

    private fun loadBanners(entity: CourseListEntity) {
        Backend.get("banner/list", object : Backend.Callback {
            override fun success(json: String) {
                val data = JsonParser.parseString(json).asJsonObject.get("data")
                // A missing or null data field counts as no banners; e.g. {"code":200} falls back
                // to the first course.
                val list = if (data == null || data.isJsonNull) emptyList()
                else gson.fromJson(data, Array<BannerDo>::class.java).toList()
                if (list.isNotEmpty()) {
                    // Only a non-empty answer replaces the kept banners; an empty one leaves the
                    // old list, so taps still use it.
                    banners = list
                    view.onBannersLoaded(list)
                } else {
                    showFirstCourse(entity)
                }
            }

            override fun error(msg: String, code: Int) {
                showFirstCourse(entity)
            }
        })
    }

    private fun showFirstCourse(entity: CourseListEntity) {
        // Does nothing when the list or its data is null or empty.
        entity.dataList?.data?.firstOrNull()?.let { view.showCourse(it) }
    }

    override fun refresh() {
        loadCourses()
    }

    fun openVipPage(activity: Activity) {
        val intent = Intent(activity, BuyActivity::class.java)
        intent.putExtra("from", "banner")
        activity.startActivity(intent)
    }

    /** Runs the action of the loaded banner at position: BUY, VIP_HELP or URL. */
    fun openVipPageForBanner(activity: Activity, position: Int) {
        // Out-of-range positions, e.g. 3 with two banners, do nothing.
        val banner = banners.getOrNull(position) ?: return
        // Unknown action types are ignored.
        when (banner.bannerActionType) {
            "BUY" -> openVipPage(activity)
            "VIP_HELP" -> activity.startActivity(Intent(activity, VipHelpActivity::class.java))
            "URL" -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.bannerActionUrl)))
        }
    }
}
