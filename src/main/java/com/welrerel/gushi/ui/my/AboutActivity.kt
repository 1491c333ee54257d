/*
 * Shows the about screen: a back icon that finishes the activity, the version text and the app
 * label read from string resources.
 */
package com.welrerel.gushi.ui.my

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.welrerel.gushi.R
import com.welrerel.gushi.utils.VersionUtils
import com.welrerel.gushi.ui.BaseActivity

/**
 * 关于我们
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageView>(R.id.back_img).setOnClickListener { finish() }
        val vnTxt = findViewById<TextView>(R.id.vnTxt)
        // The version name that VersionUtils returns for this context is shown after a "v "
        // prefix.
        vnTxt.text = "v " + VersionUtils.getVersionName(this)
        val nameTxt = findViewById<TextView>(R.id.nameTxt)
        nameTxt.text = getString(R.string.applable)
    }

}
