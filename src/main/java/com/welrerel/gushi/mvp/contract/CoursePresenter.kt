/*
 * Home screen presenter contract; refresh reloads the courses and then the banners.
 */
package com.welrerel.gushi.mvp.contract

interface CoursePresenter {
    fun refresh()
}
