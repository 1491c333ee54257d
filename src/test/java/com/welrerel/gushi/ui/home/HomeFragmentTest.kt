/*
 * Drives the home screen of MainActivity under Robolectric against the test backend. It covers the
 * course rows and their badges, the reload button, the banner carousel with its fallback pages,
 * and the study history kept in shared preferences. Each test builds a fresh activity with open()
 * and reads the home fragment's views through v(). loaded() must run before anything that reads
 * CourseData, because courses() dereferences the course list without a null check. row() and
 * page() build views straight from the adapters, so any position can be checked without scrolling
 * or swiping to it.
 */
package com.welrerel.gushi.ui.home

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.to.aboomy.banner.Banner
import com.welrerel.gushi.App
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.CourseDo
import com.welrerel.gushi.dialog.VipHelpDialog
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.Backend
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.ui.my.VipHelpActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.utils.SpHelper
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Makes the logged-in user VIP through the backend's own exchange of a code its test hook added. */
fun AppTestBase.becomeVip() {
    loginByPhone()
    // The nanosecond suffix keeps the code unique, so a second becomeVip in the same run never
    // reuses a code that was already exchanged.
    val code = "VIP" + System.nanoTime()
    AppTestBase.server.addVipCode(code, 30, false)
    val am = AccountManager.getInstance()
    // done is set only after convertVIP succeeds and the follow-up queryUserInfo also succeeds.
    // Either error callback leaves it false, so the wait below never sees it set.
    var done = false
    am.convertVIP(App.appContext, code, App.loginInfo.data.userId, object : AccountManager.QueryCodeCallback {
        // The wait covers this second query, not just the exchange, so loginState is read after
        // user info has been fetched again.
        override fun querySuccess(userdata: String) = am.queryUserInfo(null, object : AccountManager.QueryCallback {
            override fun querySuccess(json: String) { done = true }
            override fun queryError(msg: String) {}
        })
        override fun queryError(error: String, retCode: Int) {}
    })
    waitFor("vip") { done }
    assertEquals(AccountManager.LoginStateEnum.VIP, am.loginState)
}

class HomeFragmentTest : AppTestBase() {
    private lateinit var activity: MainActivity
    /**
     * This is a getter, so it always follows whatever activity the latest open() built.
     */
    private val home get() = activity.homeFragment
    private fun <T : View> v(id: Int) = home.requireView().findViewById<T>(id)
    private fun courses() = CourseData.getCourseList().dataList.data

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun loaded() = waitFor("courses") { CourseData.getCourseList() != null }
    private fun banner() = v<Banner>(R.id.banner)
    /**
     * Asks the pager adapter for page i directly, the same call the pager makes itself, so a page
     * can be clicked without swiping to it.
     */
    private fun page(i: Int) = banner().viewPager.let { it.adapter!!.instantiateItem(it, i) as View }
    /**
     * Each call creates a new view holder on the recycler view and binds position i into it. The
     * badge therefore shows the state at the moment of the call, which is why rows are read again
     * after becomeVip.
     */
    private fun row(i: Int) = home.courseAdapter!!.let { a ->
        a.onCreateViewHolder(v(R.id.recyclerView), 0).also { a.onBindViewHolder(it, i) }.binding
    }
    /**
     * Pops the next start from the shadow's queue and checks its target class, so each call uses
     * up one start.
     */
    private fun started(cls: Class<*>): Intent =
        shadowOf(activity).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun homeShowsCoursesAndRefreshReloads() {
        open(); loaded()
        val rv = v<RecyclerView>(R.id.recyclerView)
        // Rows only appear once layout has run, not as soon as the data arrives, hence this second
        // wait.
        waitFor("rows") { rv.childCount > 0 }
        assertEquals(View.GONE, v<View>(R.id.loadingLayout).visibility)
        val first = rv.getChildAt(0)
        assertEquals("小兔子乖乖", first.findViewById<TextView>(R.id.course_name).text)
        assertEquals("免费", first.findViewById<TextView>(R.id.free_txt).text)
        // The cover image loads asynchronously, so its drawable is waited for instead of asserted.
        waitFor("cover") { first.findViewById<ImageView>(R.id.qr_code_image).drawable != null }

        v<View>(R.id.button).performClick()
        // The loading layout shows at once on click, before the reload has answered.
        assertEquals(View.VISIBLE, v<View>(R.id.loadingLayout).visibility)
        loaded()
        // After the reload the adapter holds four courses; the badge test's rows 0 to 3 rely on
        // the same count.
        assertEquals(4, home.courseAdapter!!.itemCount)
    }

    @Test
    fun failedLoadHidesLoading() {
        // Points the app at a loopback port with nothing listening, so its requests fail.
        Backend.baseUrl = "http://127.0.0.1:1/"
        open()
        v<View>(R.id.button).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.loadingLayout).visibility)
        // The loading layout must also go away after a failure, and the adapter stays empty.
        waitFor("hidden") { v<View>(R.id.loadingLayout).visibility == View.GONE }
        assertEquals(0, home.courseAdapter!!.itemCount)
    }

    @Test
    fun badgeFreeOrVipUnlessVip() {
        open(); loaded()
        // Row 0 is a free course and row 2 a VIP course, and each badge has its own label and
        // colour.
        row(0).freeTxt.let { assertEquals("免费", it.text); assertEquals(Color.parseColor("#3EB37F"), it.currentTextColor) }
        row(2).freeTxt.let { assertEquals("VIP会员", it.text); assertEquals(Color.parseColor("#E97423"), it.currentTextColor) }
        becomeVip()
        // Once the user is VIP, the badge is hidden on all four rows, free or not.
        for (i in 0..3) assertEquals(View.GONE, row(i).freeTxt.visibility)
    }

    @Test
    fun bannersFromBackendOpenTheirActionAndHelpDialogOnlyOnce() {
        open()
        // The help dialog shows on the first open of the screen.
        assertTrue((ShadowDialog.getLatestDialog() as VipHelpDialog).isShowing)
        waitFor("banners") { home.bannerLoaded && banner().pages.isNotEmpty() }
        // Banner pages are image URLs built on the test server's base URL, in the order the
        // backend lists them.
        assertEquals(listOf("banner1", "banner2").map { server.baseUrl() + "img/$it.png" }, banner().pages)
        page(0).performClick()
        // The first banner opens the purchase screen with from set to banner; the second opens the
        // help screen.
        assertEquals("banner", started(BuyActivity::class.java).getStringExtra("from"))
        page(1).performClick()
        started(VipHelpActivity::class.java)

        // The dialog count is taken before the second open. It stays unchanged afterwards, which
        // shows the help dialog appears only once.
        val shown = ShadowDialog.getShownDialogs().size
        open()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun withoutBannersDefaultPagesOpenHelpLinkAndBuy() {
        // The answer lambda ignores the server's reply and returns an empty banner list, which
        // drives the fallback path.
        withAnswer("banner/list", { """{"code":200,"msg":"ok","data":[]}""" }) {
            open(); loaded()
            waitFor("pages") { banner().pages.size == 2 }
            assertFalse(home.bannerLoaded)
            // The fallback has two pages: the fragment's default image first, then the first
            // course's cover. The title shows the first course's name.
            assertEquals(listOf(home.defaultImageUrl, courses()[0].courseCoverImageUrl), banner().pages)
            assertEquals("小兔子乖乖", v<TextView>(R.id.titleView).text)
            page(0).performClick()
            // The first fallback page fires a URI rather than an explicit class. resolveActivity
            // checks that the manifest maps this URI to the help activity.
            val link = shadowOf(activity).nextStartedActivity
            assertEquals(Uri.parse("scheme://com.welrerel.gushi/VipHelpActivity"), link.data)
            assertEquals(VipHelpActivity::class.java.name, activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
            page(1).performClick()
            assertEquals("banner", started(BuyActivity::class.java).getStringExtra("from"))
        }
    }

    @Test
    fun historyNewestFirstOncePerCourse() {
        open(); loaded()
        // Courses 0, 2 and then 0 again are clicked. The history must hold each course once,
        // newest first, so c1 comes before c3.
        for (i in listOf(0, 2, 0)) row(i).itemLayout.performClick()
        // The history is stored as a JSON array of CourseDo under the study_history key.
        val saved = Gson().fromJson(SpHelper.getString("study_history", ""), Array<CourseDo>::class.java)
        assertEquals(listOf("c1", "c3"), saved.map { it.courseId })
    }
}
