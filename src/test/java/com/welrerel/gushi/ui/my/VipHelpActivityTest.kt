/*
 * Robolectric tests of VipHelpActivity, which saves a WeChat QR image and has a button that saves
 * it and opens WeChat. ready() installs WeChat and grants the storage permissions, and open()
 * builds and sets up the activity. The saved qr file in the image directory is the shared state
 * that the waits poll. The tests cover a load that succeeds, a load that fails and is retried, and
 * a button that checks for WeChat before it asks for permission.
 */
package com.welrerel.gushi.ui.my

import android.view.View
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.Backend
import com.welrerel.gushi.utils.ImageDirectory
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class VipHelpActivityTest : FileTestBase() {
    private val qr get() = File(ImageDirectory.imageDirPath() + "wx_qrcode.png")
    private fun ready() = installWeChat().also { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*STORAGE) }
    private fun open() = Robolectric.buildActivity(VipHelpActivity::class.java).setup().get()

    @Test
    fun qrIsSavedAndSharedToWeChat() {
        ready()
        val a = open()
        waitFor("qr saved") { qr.length() > 0 }
        assertEquals(qr.path, App.sWxQrcodeImgPath)
        a.findViewById<View>(R.id.save_and_openwx).performClick()
        assertEquals(listOf("android.intent.action.SEND $WX"), a.started())
    }

    @Test
    fun retryAndDownloadThenOpenWeChat() {
        ready()
        // Port 1 on loopback accepts no connection, so the first QR download fails and the retry
        // layout appears.
        Backend.baseUrl = "http://127.0.0.1:1/"
        val a = open()
        val retry = a.findViewById<View>(R.id.retry_layout)
        waitFor("retry shown") { retry.visibility == View.VISIBLE }
        Backend.baseUrl = server.baseUrl()
        retry.performClick()
        waitFor("qr saved") { qr.length() > 0 && retry.visibility == View.GONE }
        // Deleting the saved file makes the button download the image again before it opens
        // WeChat's launcher.
        qr.delete()
        a.findViewById<View>(R.id.save_and_openwx).performClick()
        waitFor("downloaded") { qr.length() > 0 }
        assertEquals(listOf("$WX.ui.LauncherUI"), startedUntil(a, "$WX.ui.LauncherUI"))
    }

    @Test
    fun buttonNeedsWeChatThenPermission() {
        val a = open()
        val button = a.findViewById<View>(R.id.save_and_openwx)
        button.performClick()
        assertEquals("手机中未安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        // Without WeChat, the button stops at the toast and asks for no permission.
        assertNull(shadowOf(a).lastRequestedPermission)
        installWeChat()
        button.performClick()
        assertArrayEquals(STORAGE, shadowOf(a).lastRequestedPermission.requestedPermissions)
        // With WeChat present but the permission still pending, the click starts nothing.
        assertEquals(listOf<String>(), a.started())
    }
}
