/*
 * Shows a list of courses in a RecyclerView, one data-bound row per entry in
 * courseList.dataList.data. Each row shows the cover image, and a label that is hidden for VIP
 * accounts and otherwise depends on whether the course is free. Tapping a row logs an analytics
 * event and records the course in study history. It then opens PlayerActivity with the video URL
 * and row index, and blocks repeat taps on that row for one second.
 */
package com.welrerel.gushi.ui.study

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.CourseListEntity
import com.welrerel.gushi.databinding.ItemCourselistBinding
import com.welrerel.gushi.mvp.contract.CoursePresenter
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.StudyManager
import com.welrerel.gushi.ui.play.PlayerActivity

class CourseAdapter(act: Activity, coursePresent: CoursePresenter) : RecyclerView.Adapter<CourseAdapter.CourseViewHolder>() {

    /**
     * Set from outside. Binding reads dataList.data directly, so it must be non-null whenever
     * getItemCount reports rows.
     */
    var courseList: CourseListEntity? = null
    private val gson = Gson()

    val presenter: CoursePresenter?

    val activity: Activity

    init {
        this.activity = act
        this.presenter = coursePresent
    }

    override fun getItemCount(): Int {
        // A null anywhere in the chain throws, and the catch turns that into 0. An empty list also
        // gives 0.
        try {
            if (courseList!!.dataList!!.data != null && courseList!!.dataList!!.data!!.size > 0) {
                return courseList!!.dataList!!.data!!.size
            }
        } catch (e: Exception) {
        }

        return 0
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): CourseViewHolder {
        return createViewHolder(group)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CourseViewHolder, i: Int) {
        holder.binding.course = (courseList?.dataList?.data!![i])
        Glide.with(activity).load(courseList?.dataList?.data!![i].courseCoverImageUrl).into(holder.binding.qrCodeImage)

            // VIP accounts see no label. For everyone else the label text and colour come from the
            // course's isFree flag.
            if (AccountManager.getInstance().loginState === AccountManager.LoginStateEnum.VIP) {
                holder.binding.freeTxt.visibility = View.GONE
            } else {
                holder.binding.freeTxt.visibility = View.VISIBLE

                if (AccountManager.getInstance().loginState !== AccountManager.LoginStateEnum.VIP && courseList?.dataList?.data!![i].isFree) {
                    holder.binding.freeTxt.text = "免费"
                    holder.binding.freeTxt.setTextColor(Color.parseColor("#3EB37F"))
                } else {
                    holder.binding.freeTxt.text = "VIP会员"
                    holder.binding.freeTxt.setTextColor(Color.parseColor("#E97423"))
                }
            }

            // The listener keeps the position from bind time. The history save and the launch run
            // only when presenter is non-null.
            holder.binding.itemLayout.setOnClickListener {
                UMPostUtils.onEvent(activity, "fp_video_click")
                // Ignore further taps until the delayed re-enable below
                holder.binding.itemLayout.isClickable = false
                presenter?.let {
                    val course = courseList?.dataList?.data!![i]
                    StudyManager.getInstance().saveHistory(course)
                    val intent = Intent(activity, PlayerActivity::class.java)
                    intent.putExtra("videoUrl", course.courseVideoUrl)
                    intent.putExtra("videoindex", i)
                    // Request code 1 lets the activity pick out this result in onActivityResult.
                    activity.startActivityForResult(intent, 1)
                }
                // Handler() takes the looper of the current thread, which is the main thread
                // inside a click callback. The row becomes tappable again 1000 ms later.
                Handler().postDelayed({ holder.binding.itemLayout.isClickable = true }, 1000)
            }
        // Applies the new course variable at once, so a recycled row never draws the previous
        // item's data.
        holder.binding.executePendingBindings()
    }

    fun setJumpPlayerListener(listener: PlayerActivity.JumpPlayerListener?) {

    }

    fun setOnJumpPlayerListener(listener: PlayerActivity.JumpPlayerListener) {

    }

        fun createViewHolder(parent: ViewGroup): CourseViewHolder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val binding = DataBindingUtil.inflate<ItemCourselistBinding>(LayoutInflater.from(parent.context), R.layout.item_courselist, parent, false)

            return CourseViewHolder(binding)
        }

    inner class CourseViewHolder(binding: ItemCourselistBinding) : RecyclerView.ViewHolder(binding.root) {


        val binding: ItemCourselistBinding

        init {
            this.binding = binding
        }
    }

}
