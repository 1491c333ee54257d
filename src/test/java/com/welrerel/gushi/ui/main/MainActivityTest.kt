/*
 * Covers MainActivity's tab switching through local broadcasts, what happens when the home screen
 * is left or destroyed while the course list is still loading, and when the get-VIP button is
 * hidden. The loading tests hold the backend's course/list answer on a latch, so the screen can
 * change before the answer arrives. The latch is then released, and the test checks that
 * catchUncaught recorded nothing in crash.
 */
package com.welrerel.gushi.ui.main

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrerel.gushi.App
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.CourseData
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.home.HomeFragment
import com.welrerel.gushi.ui.my.MyFragment
import com.zenvivel.umlibrary.UMPostUtils
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CountDownLatch

class MainActivityTest : AppTestBase() {

    @Test
    fun startOpensHomeAndBroadcastsSwitchTabs() {
        assertEquals("gushi-local", UMPostUtils.appKey)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("courses") { CourseData.getCourseList() != null }
        // Local function, so each call reads whichever fragment the container holds at that
        // moment.
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.main_container)
        assertTrue(shown() is HomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.img_getvip).visibility)

        // The action strings must match the receivers' filters character for character.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACIONT_JUMP_MY"))
        waitFor("my tab") { shown() is MyFragment }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACTION_JUMP_HOME"))
        waitFor("home tab") { shown() is HomeFragment }
    }

    @Test
    fun leavingHomeWhileItLoadsCrashesNothing() = catchUncaught {
        val held = CountDownLatch(1)
        // The answer lambda blocks on the latch, so the course list is still pending when the my
        // tab is tapped.
        withAnswer("course/list", { held.await(); it }) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.tab_my).performClick()
            held.countDown()
            // Waits for the banners or a crash, whichever comes first. A crash then fails at the
            // assertion instead of the wait running on.
            waitFor("banners") { activity.homeFragment.bannerLoaded || crash != null }
            assertNull(crash)
            activity.findViewById<View>(R.id.tab_home).performClick()
            waitFor("rows") { activity.findViewById<RecyclerView>(R.id.recyclerView).childCount > 0 }
        }
        val left = CountDownLatch(1)
        withAnswer("course/list", { left.await(); it }) {
            // This time the activity is destroyed outright before the answer is released; settle
            // lets that late answer reach a screen that is already gone.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            left.countDown()
            settle()
        }
        assertNull(crash)
    }

    @Test
    fun getVipButtonHiddenOnlyWhileLoggedInWithPendingLogin() {
        loginByPhone()
        // When the user is logged in and vipCodeConverted is set, the button is hidden. The first
        // test shows it visible when neither holds.
        App.vipCodeConverted = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.img_getvip).visibility)
    }
}
