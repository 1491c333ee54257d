/*
 * Shows the privacy policy page in a WebView set up to fit wide pages to the screen in a single
 * column, on a transparent background, with a back button that closes the screen.
 */
package com.welrerel.gushi.ui.my

import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.BaseActivity

class PrivateActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_private)
    val webSettings = findViewById<WebView>(R.id.webview).settings
    //支持内容重新布局
    webSettings.loadWithOverviewMode = true
    //设置此属性，可任意比例缩放。大视图模式
    webSettings.useWideViewPort = true
    //自适应屏幕
    webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
    webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR)
    // Color 0 is fully transparent, so the layout's background shows through the page.
    findViewById<WebView>(R.id.webview).setBackgroundColor(0)//设置背景透明
    findViewById<WebView>(R.id.webview).loadUrl("http://policy.example/隐私声明-75")
    findViewById<ImageView>(R.id.back_img).setOnClickListener { finish() }
  }
}
