/*
 * Keeps played courses as one JSON array under a single SpHelper key, rewriting the whole list on
 * every save.
 */
package com.welrerel.gushi.manager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welrerel.gushi.bean.CourseDo
import com.welrerel.gushi.utils.SpHelper

/**
 * Study history: the courses played, newest first, one entry per courseId, kept with SpHelper.
 */
class StudyManager {
    companion object {
        @JvmField
        val instance = StudyManager()
        fun getInstance() = instance

        private const val KEY_HISTORY = "study_history"
    }

    interface QueryCallback {
        fun querySuccess(json: String)
    }

    private val gson = Gson()

    fun saveHistory(course: CourseDo) {
        val saved = SpHelper.getString(KEY_HISTORY, "")
        val list: ArrayList<CourseDo> =
            if (saved.isEmpty()) ArrayList()
            else gson.fromJson(saved, object : TypeToken<ArrayList<CourseDo>>() {}.type)
        // Any entry with the same courseId is dropped first, which keeps one entry per course;
        // re-saving the second course moves it to index 0.
        list.removeAll { it.courseId == course.courseId }
        list.add(0, course)
        SpHelper.putString(KEY_HISTORY, gson.toJson(list))
    }
}
