/*
 * Checks the info screens and the feedback form. The about screen shows the version and app name,
 * and each policy screen loads its own fixed URL, read back as the shadow web view's last loaded
 * URL. The feedback form refuses empty input, counts characters, and records an analytics event
 * before closing.
 */
package com.welrerel.gushi.ui.my

import android.app.Activity
import android.os.Build
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.R
import com.zenvivel.privacy.AgreementActivity
import com.zenvivel.privacy.PrivacyPolicyActivity
import com.zenvivel.umlibrary.UMPostUtils
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AboutActivityTest : AppTestBase() {
    /**
     * Builds and fully sets up a new activity on every call.
     */
    private fun <T : Activity> open(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    /**
     * Opens a fresh screen and returns only the URL its web view was last asked to load.
     */
    private fun url(c: Class<out Activity>, id: Int) = shadowOf(open(c).findViewById<WebView>(id)).lastLoadedUrl
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun infoPagesShowVersionAndLoadTheirPages() {
        val about = open(AboutActivity::class.java)
        assertEquals("v 1.0" to "故事早教课堂", about.text(R.id.vnTxt) to about.text(R.id.nameTxt))
        val web = com.zenvivel.procommon.R.id.privacy_webview
        assertEquals("http://privacy-policy.example/yinsi-gsczj", url(PrivacyPolicyActivity::class.java, web))
        assertEquals("http://privacy-policy.example/yonghuxieyi-gsczj", url(AgreementActivity::class.java, web))
        assertEquals("http://policy.example/隐私声明-75", url(PrivateActivity::class.java, R.id.webview))
    }

    @Test
    fun feedbackCountsRefusesEmptyAndSends() {
        val a = open(FeedbackActivity::class.java)
        val submit = a.findViewById<TextView>(R.id.submit_btn)
        // An empty submit only shows a toast and leaves the screen open.
        submit.performClick()
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.findViewById<EditText>(R.id.edit_feedback).setText("太慢")
        // The counter shows the current length over a limit of 200: two characters give 2/200.
        assertEquals("2/200", a.text(R.id.num_txt))
        submit.performClick()
        // The event value puts the device's manufacturer and model, joined by a dash, in front of
        // the typed text.
        assertEquals(listOf("feedback {feedback=${Build.MANUFACTURER}-${Build.MODEL}:太慢}"), UMPostUtils.events)
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
