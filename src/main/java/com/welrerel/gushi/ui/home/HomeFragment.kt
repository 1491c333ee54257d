/*
 * Shows the home screen: a course list, a banner carousel, a title and a loading layout.
 * onCreateView inflates the layout, finds the views and wires the click listeners;
 * onActivityCreated then builds the presenter and adapter and starts loading, so every view field
 * is set before loading begins. The CourseView callbacks post their UI work through the activity
 * onto the main thread, and do nothing once the fragment has no activity. The bannerLoaded flag
 * records which callback last filled the banner, showCourse or onBannersLoaded, and it decides
 * what a banner page click does.
 */
package com.welrerel.gushi.ui.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.zenvivel.umlibrary.UMPostUtils
import com.zenvivel.webview.x5.R
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.bean.BannerDo
import com.welrerel.gushi.bean.CourseDo
import com.welrerel.gushi.dialog.VipHelpDialog
import com.welrerel.gushi.utils.SpHelper
import com.welrerel.gushi.utils.DensityUtils
import com.welrerel.gushi.mvp.contract.CourseView
import com.welrerel.gushi.mvp.contract.CoursePresenter
import com.welrerel.gushi.mvp.presenter.CoursePresentImpl
import com.welrerel.gushi.ui.study.CourseAdapter
import com.sydo.appwall.AppWall
import com.to.aboomy.banner.Banner
import com.to.aboomy.banner.IndicatorView
import com.to.aboomy.banner.ScaleInTransformer

/**
 * 主页界面
 * 功能：展示课程列表、Banner轮播、刷新功能
 */
class HomeFragment : Fragment(),CourseView {
    /**
     * Null until onActivityCreated; getPresenter returns it as is, and every caller checks for
     * null before using it.
     */
    private var presenter: CoursePresenter?=null;
    private var bannerContainer: ConstraintLayout? = null
    private var recyclerView: RecyclerView? = null
    private var button: Button? = null
    var loadingLayout: LinearLayout? = null
    private var banner: Banner? = null
    /**
     * False while the banner shows the default image plus the course cover (showCourse), true
     * while it shows server banners (onBannersLoaded); clicks read it when they happen.
     */
    var bannerLoaded = false
    var courseAdapter: CourseAdapter? = null
    private var cache: HashMap<*, *>? = null

    var handler = Handler()
    /**
     * Always page 0 of the banner that showCourse builds.
     */
    val defaultImageUrl = "https://images.example/upload/20210121/233058b394e643f392683d01bfac2290.png";
    var titleView: TextView?=null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Created here rather than in onCreateView, so the layout and its views already exist when
        // loading starts.
        presenter = CoursePresentImpl(this, requireContext())
        courseAdapter = CourseAdapter(requireActivity(), presenter as CoursePresentImpl)
        // recyclerView was found in onCreateView, which runs before this method.
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        recyclerView?.adapter = courseAdapter
        
        // 清除缓存并开始加载
        (presenter as CoursePresentImpl?)?.clearCache()
        (presenter as CoursePresentImpl?)?.loadCourses()
        
        // 检查是否需要显示VIP弹窗
        val isShowVipCodeDialog = SpHelper.getBoolean("isshowvipcodedialog", false)
        // The flag is written straight after the dialog is shown, so the VIP help dialog and its
        // two events appear only while the stored value is still false; every later call skips
        // them.
        if (!isShowVipCodeDialog) {
            VipHelpDialog(requireContext(), "home").show()
            SpHelper.putBoolean("isshowvipcodedialog", true)
            UMPostUtils.onEvent(requireContext(), "fp_vip_pop_show")
            UMPostUtils.onEvent(requireContext(), "vip_pop_show")
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(com.welrerel.gushi.R.layout.fragment_home, container, false)
        recyclerView = view.findViewById<RecyclerView>(com.welrerel.gushi.R.id.recyclerView)
        titleView = view.findViewById<TextView?>(com.welrerel.gushi.R.id.titleView)
        val coverView = view.findViewById<ImageView>(com.welrerel.gushi.R.id.coverView)

        bannerContainer = view.findViewById(com.welrerel.gushi.R.id.bannerContainer)
        button = view.findViewById(com.welrerel.gushi.R.id.button)
        loadingLayout = view.findViewById(com.welrerel.gushi.R.id.loadingLayout)
        // Both listeners hold this fragment and only look up the presenter when clicked, so they
        // can be attached before the presenter exists.
        bannerContainer?.setOnClickListener(com.welrerel.gushi.ui.home.BannerClickListener(this))
        button?.setOnClickListener(com.welrerel.gushi.ui.home.RefreshClickListener(this))

        banner = view.findViewById(com.welrerel.gushi.R.id.banner)

        // AppWall is a shared instance, so these title and colour settings are applied to it again
        // each time the view is created.
        val wall = AppWall.getInstance()
        wall.setTitle("推荐列表")
        wall.setTitleColor("#ffffff")
        wall.setBackgroundColor("#6487E9")
        wall.setBackgroundRes(R.drawable.privacy_back)
        return view;
    }


    override fun onCoursesUpdated() {
        // 在主线程中更新UI; answers that come after the fragment has left its activity are dropped.
        activity?.runOnUiThread(Runnable {
            loadingLayout?.setVisibility(View.GONE)
            if (courseAdapter != null) {
                // Replaces the adapter's list with whatever CourseData holds at this moment, then
                // redraws every row.
                courseAdapter?.courseList = CourseData.getCourseList()
            }
            if (courseAdapter != null) {
                courseAdapter?.notifyDataSetChanged()
            }
        })
    }
    /**
     * Unlike refreshAdapter, this runs on the calling thread, so it has to be called from the main
     * thread.
     */
    fun notifyCourseChanged() {
        if (courseAdapter != null) {
            courseAdapter?.notifyDataSetChanged()
        }
    }
    fun refreshAdapter() {

            // Checked first because requireActivity throws when the fragment is not attached.
            if (!isAdded) return

        val activity = requireActivity()
            if (activity == null) return

            activity.runOnUiThread(Runnable { if (courseAdapter != null) {
                   courseAdapter?.notifyDataSetChanged()
            } })
        }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the map when the view goes away; the fragment object itself, with its other
        // fields, stays.
        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    /**
     * Sets the indicator, holder creator, spacing and transformer on the banner, then the pages in
     * list order.
     */
    private fun setupBanner(list: ArrayList<String?>) {
       
                // Each call builds a new indicator, holder factory and transformer before setting
                // the pages; when banner is null the whole chain is skipped.
                banner?.setIndicator(IndicatorView(activity)
                    .setIndicatorColor(Color.DKGRAY)
                    .setIndicatorSelectorColor(Color.WHITE))
                    ?.setHolderCreator(BannerViewFactory())
                    ?.setPageMargin(
                        DensityUtils.dp2px(activity, 10.0),
                        DensityUtils.dp2px(activity, 10.0)
                    )
                    ?.setPageTransformer(true, ScaleInTransformer())
                    ?.setPages(list)
            
        banner?.setOuterPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }
    override fun onLoadFailed(msg: String) {
        // Only hides the loading layout: msg is not shown, and the adapter keeps whatever list it
        // already has.
        activity?.runOnUiThread(Runnable { if (loadingLayout != null) {
                loadingLayout?.setVisibility(View.GONE)
            } })

    }

    override fun showLoadingLayout() {
        activity?.runOnUiThread(Runnable { if (loadingLayout != null) {
                loadingLayout?.setVisibility(View.VISIBLE)
            } })
    }
    override fun showCourse(courseDo: CourseDo) {
        activity?.runOnUiThread(Runnable {
                // For example, the list becomes [defaultImageUrl, cover URL], so page 0 is the
                // default image and page 1 is the cover; with bannerLoaded false, a click on page
                // 0 opens VipHelpActivity and a click on page 1 opens the VIP page.
                val list = arrayListOf<String?>(
                    defaultImageUrl,
                    courseDo.courseCoverImageUrl
                )
                bannerLoaded=false
                setupBanner(list)
                if (titleView != null) {
                    titleView?.setText(courseDo.getCourseName())
                }
            })
    }

    override fun onBannersLoaded(bannerList: List<BannerDo>) {
        activity?.runOnUiThread(Runnable {
                // i always equals list.size, so add(i, …) appends, and each banner keeps its
                // bannerList index; an EVERYDAY_API banner in third place passes 2 to
                // selectBannerPage, before setupBanner sets the pages.
                var i = 0
                val list = ArrayList<String?>()
                for (bd in bannerList) {
                    list.add(i, bd.bannerImageUrl)
                    if (bd.getBannerActionType() == "EVERYDAY_API") {
                        selectBannerPage(i)
                    }
                    i++
                }
                // With the flag true, a click passes its page position to openVipPageForBanner,
                // and that position matches the bannerList index.
                bannerLoaded = true
                setupBanner(list)

            })

    }

    /** * Banner 显示图片适配器 */
    inner class BannerViewFactory : com.to.aboomy.banner.HolderCreator {
        /**
         * position is the page index and banner is that page's entry from the list given to
         * setPages, here an image URL that Glide loads.
         */
        override fun createView(context: Context, position: Int, banner: Any): View {
            val imageView = ImageView(context)
            // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            Glide.with(imageView)
                .asDrawable()
                .load(banner)
                .into(imageView)

            // 添加点击事件
            imageView.setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {

                    // Read when the click happens, so a page follows whichever list filled the
                    // banner last, not the one that existed when the view was created.
                    if (bannerLoaded) {
                        val presenter = getPresenter(this@HomeFragment)
                        if (presenter != null) {
                            val activity = requireActivity()
                            (presenter as CoursePresentImpl).openVipPageForBanner(
                                activity,
                                position
                            )
                        }
                    } else {
                        val presenter = getPresenter(this@HomeFragment)
                        if (presenter != null) {
                            val activity = requireActivity()
                            val impl = presenter as CoursePresentImpl
                            // Positions other than 0 and 1 do nothing in this branch, but the
                            // banner_click event below is still logged.
                            when (position) {
                                0 -> {
                                    // The URI is built from the app's own package name; if no
                                    // activity handles a VIEW intent for it, startActivity throws
                                    // ActivityNotFoundException.
                                    val result: String = "scheme://" + activity.getPackageName() + "/VipHelpActivity"
                                    activity.startActivity(Intent("android.intent.action.VIEW",
                                        Uri.parse(result))
                                    )
                                    UMPostUtils.onEvent(activity, "how_get_vip_banner_click")
                                }
                                1 -> {
                                    impl.openVipPage(activity)
                                    UMPostUtils.onEvent(activity, "recommend_banner_click")
                                }
                            }
                        }
                    }
                    // Logged on every click in both branches, after the navigation; the !! throws
                    // if the fragment has been detached by then.
                    UMPostUtils.onEvent(getActivity()!!, "banner_click")
                }
            })

            return imageView
        }
    }


    fun selectBannerPage(position: Int) {
    }

    companion object {
        /**
         * Gives the listeners in this package access to the private presenter.
         */
        fun getPresenter(fr: HomeFragment): CoursePresenter? {
            return fr.presenter
        }
        /**
         * Swaps the banner pages but leaves bannerLoaded alone, so clicks keep the behaviour of
         * the last flag that was set.
         */
        fun updateBanner(fr: HomeFragment, list: java.util.ArrayList<String?>) {
            fr.setupBanner(list);
        }
    }
}
