/*
 * Shows a list of study-history courses as RecyclerView rows, each with a cover image and, for
 * non-VIP users, a free-or-VIP badge. A tap on a row opens the player, the buy screen or the login
 * screen, depending on the account's login state. Setting courseList rebuilds videoUrls, and the
 * VIP branch passes that list to PlayerActivity. A tapped row stays unclickable for one second.
 */
package com.welrerel.gushi.ui.study

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.CourseDo
import com.welrerel.gushi.databinding.ItemCourselistBinding
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.AccountManager.LoginStateEnum
import com.welrerel.gushi.manager.StudyManager
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.my.ConvertCouponActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.ui.play.PlayerActivity

class HistoryAdapter(val context: Activity): RecyclerView.Adapter<HistoryAdapter.CourseViewHolder>() {

    /**
     * The setter needs a non-null list, because the loop dereferences it with !!; field is stored
     * before the loop runs.
     */
    var courseList: ArrayList<CourseDo>? = null
        set(courseList) {
            videoUrls = ArrayList()
            field = courseList

            for (cd in courseList!!)
            {
                videoUrls.add(cd.courseVideoUrl)
            }
        }

    /**
     * Entry i holds the video URL of course i. Only the courseList setter keeps the two lists in
     * step, so changing courseList in place leaves these URLs out of date.
     */
    var videoUrls: ArrayList<String> = ArrayList()
        private set


    /**
     * Returns 0 when the list is null or empty, so onBindViewHolder, which uses !!, is only called
     * after a non-empty list has been set.
     */
    override fun getItemCount(): Int {
        if (courseList != null && courseList!!.size > 0) {
            return courseList!!.size
        }
        return 0
    }


    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        holder.binding.course = courseList!![position]

        Glide.with(context)
            .load(courseList!![position].courseCoverImageUrl)
            .into(holder.binding.qrCodeImage)

        // VIP users see no badge. Everyone else sees a green label when isFree is true and an
        // orange VIP label when it is false.
        if (AccountManager.instance.loginState == LoginStateEnum.VIP) {
            holder.binding.freeTxt.visibility = View.GONE
        }
        else {
            holder.binding.freeTxt.visibility = View.VISIBLE
            if(courseList!![position].isFree)
            {
                holder.binding.freeTxt.text = "免费"
                holder.binding.freeTxt.setTextColor(Color.parseColor("#3EB37F"))
            }
            else {
                holder.binding.freeTxt.text = "VIP会员"
                holder.binding.freeTxt.setTextColor(Color.parseColor("#E97423"))
            }
        }

        // The listener keeps the position captured at bind time, and each index below refers to
        // that row.
        holder.binding.itemLayout.setOnClickListener {

            // Block repeated taps until re-enabled below
            holder.binding.itemLayout.isClickable = false

            // VIP users get the row index and the full URL list. Other logged-in states get only
            // the isfree flag and this row's URL.
            if (AccountManager.instance.loginState == LoginStateEnum.VIP) {
                StudyManager.instance.saveHistory(courseList!![position])

                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("videoindex", position)
                intent.putExtra("name", courseList!![position].courseName)
                intent.putExtra("videoUrl", courseList!![position].courseVideoUrl)
                intent.putStringArrayListExtra("videoUrlList", videoUrls)
                context.startActivity(intent)
            } else if (AccountManager.instance.loginState != LoginStateEnum.NOLOGIN) {
                StudyManager.instance.saveHistory(courseList!![position])

                val intent = Intent(context, PlayerActivity::class.java)
                intent.putExtra("isfree", courseList!![position].isFree)
                intent.putExtra("videoUrl", courseList!![position].courseVideoUrl)
                context.startActivity(intent)
            } else {
                // The NOLOGIN state is split again on App.isLogin: when it is true the user is
                // sent to buy VIP, otherwise to the WeChat login screen.
                if (App.isLogin) {
                    Toast.makeText(context, "请购买VIP会员 即可解锁全部视频", Toast.LENGTH_LONG).show()
                    // BUY_REQUESTCODE sends the result back to the hosting activity's
                    // onActivityResult.
                    context.startActivityForResult(Intent(context, BuyActivity::class.java), ConvertCouponActivity.BUY_REQUESTCODE)
                } else {
                    Toast.makeText(context, "请先登录", Toast.LENGTH_LONG).show()
                    context.startActivity(Intent(context, LoginWXActivity::class.java))
                }
            }

            // Logged on every tap, whichever branch ran.
            UMPostUtils.onEvent(context, "study_recored_video_click")

            // After 1000 ms the row accepts taps again. The no-argument Handler posts to the
            // current thread's Looper, which is the main thread inside a click listener.
            Handler().postDelayed({ holder.binding.itemLayout.isClickable = true }, 1000)
        }

        // Applies the course binding now rather than on the next frame, so a reused row never
        // shows the old data.
        holder.binding.executePendingBindings()
    }
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): CourseViewHolder {
        return createCourseViewHolder(group)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    fun createCourseViewHolder(parent: ViewGroup): CourseViewHolder {
        val binding = DataBindingUtil.inflate<ItemCourselistBinding>(
            LayoutInflater.from(parent.context),
            R.layout.item_courselist,
            parent, false
        )

        return CourseViewHolder(binding)
    }

    inner class CourseViewHolder(val binding: ItemCourselistBinding) :
        RecyclerView.ViewHolder(binding.root)

}
