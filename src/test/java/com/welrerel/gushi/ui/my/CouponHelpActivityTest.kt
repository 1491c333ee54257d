/*
 * Checks that the coupon help screen writes its QR image under DCIM and inserts it into
 * MediaStore, then shares it to WeChat. Without storage permission it asks first and writes
 * nothing. Native graphics mode lets the bitmap be encoded into a real, non-empty file.
 */
package com.welrerel.gushi.ui.my

import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.welrerel.gushi.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CouponHelpActivityTest : FileTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The exact path where the screen saves the QR; the tests read its length to confirm it was
     * written.
     */
    private val qr get() = File(Environment.getExternalStorageDirectory(), "DCIM/jiaofu/gushizaojiao_coupon_qywx.png")
    private fun open() = Robolectric.buildActivity(CouponHelpActivity::class.java).setup().get()

    @Test
    fun couponQrSavedThenSharedToWeChat() {
        // DCIM is created up front so that only its jiaofu subfolder is left to the screen.
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
        installWeChat()
        shadowOf(app).grantPermissions(*STORAGE)
        val a = open()
        assertTrue(qr.length() > 0)
        // Exactly one insert goes into the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)
        a.findViewById<View>(R.id.save_and_openwx).performClick()
        // The share goes out as a SEND addressed to WeChat's package, followed by WeChat's
        // launcher activity.
        assertEquals(listOf("android.intent.action.SEND $WX", "$WX.ui.LauncherUI"), a.started())
        assertEquals("二维码保存成功,请从相册选取二维码进行关注", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun needsPermissionThenWeChat() {
        File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs()
        val a = open()
        // Without permission the screen requests both storage permissions and writes nothing yet.
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(STORAGE, ask.requestedPermissions)
        assertFalse(qr.exists())
        shadowOf(app).grantPermissions(*STORAGE)
        // The permission result is delivered by hand. With WeChat missing it only toasts; once
        // WeChat is installed, the same result saves the file.
        a.onRequestPermissionsResult(ask.requestCode, STORAGE, intArrayOf(0, 0))
        assertEquals("手机中未安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        installWeChat()
        a.onRequestPermissionsResult(ask.requestCode, STORAGE, intArrayOf(0, 0))
        assertTrue(qr.length() > 0)
    }
}
