package com.welrerel.gushi.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.ui.home.HomeFragment
import com.welrerel.gushi.ui.my.MyFragment
import com.welrerel.gushi.ui.my.VipHelpActivity

/**
 * 主界面：首页和我的两个页签，本地广播 ACTION_JUMP_HOME / ACIONT_JUMP_MY 也可切换页签
 */
class MainActivity : BaseActivity() {
    val homeFragment = HomeFragment()
    val myFragment = MyFragment()

    private val jumpReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showTab(if (intent.action == "ACIONT_JUMP_MY") myFragment else homeFragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.tab_home).setOnClickListener { showTab(homeFragment) }
        findViewById<TextView>(R.id.tab_my).setOnClickListener { showTab(myFragment) }
        findViewById<ImageView>(R.id.img_getvip).setOnClickListener {
            startActivity(Intent(this, VipHelpActivity::class.java))
        }
        val filter = IntentFilter("ACTION_JUMP_HOME")
        filter.addAction("ACIONT_JUMP_MY")
        LocalBroadcastManager.getInstance(this).registerReceiver(jumpReceiver, filter)
        showTab(homeFragment)
    }

    /** The other tab is detached, not removed, so that its loads still find their activity. */
    fun showTab(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        for (other in listOf(homeFragment, myFragment)) if (other !== fragment && other.isAdded) transaction.detach(other)
        if (fragment.isDetached) transaction.attach(fragment) else if (!fragment.isAdded) transaction.add(R.id.main_container, fragment)
        transaction.commitNowAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        VipButtonUpdater(this).run()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(jumpReceiver)
        super.onDestroy()
    }
}
