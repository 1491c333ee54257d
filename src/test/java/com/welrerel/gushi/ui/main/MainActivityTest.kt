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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTestBase() {

    @Test
    fun startOpensHomeAndBroadcastsSwitchTabs() {
        assertEquals("gushi-local", UMPostUtils.appKey)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("courses") { CourseData.getCourseList() != null }
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.main_container)
        assertTrue(shown() is HomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.img_getvip).visibility)

        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACIONT_JUMP_MY"))
        waitFor("my tab") { shown() is MyFragment }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACTION_JUMP_HOME"))
        waitFor("home tab") { shown() is HomeFragment }
    }

    @Test
    fun getVipButtonHiddenOnlyWhileLoggedInWithPendingLogin() {
        loginByPhone()
        App.pendingLogin = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.img_getvip).visibility)
    }
}
