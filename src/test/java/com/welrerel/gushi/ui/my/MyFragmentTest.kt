/*
 * Tests the my tab hosted on its own in a plain FragmentActivity. It covers VIP and ordinary
 * status text, where each row leads, redirection to login when logged out or deleted, and the
 * WeChat QR image with its retry and sharing. Helpers that other test files share also live here:
 * the WeChat package name, the two storage permissions, started() and startedUntil(). Backend
 * state is changed before the fragment opens, through asUser or server calls, so the fragment's
 * own first load picks it up.
 */
package com.welrerel.gushi.ui.my

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.content.pm.*
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.*
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.welrerel.gushi.*
import com.welrerel.gushi.bean.*
import com.welrerel.gushi.dialog.CouponDialog
import com.welrerel.gushi.manager.*
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.Setting.SettingActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.utils.ImageDirectory
import com.zenvivel.privacy.*
import org.junit.Assert.*
import org.junit.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.text.SimpleDateFormat
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.CountDownLatch

/**
 * WeChat's package name; the share assertions compare started intents against it.
 */
const val WX = "com.tencent.mm"
/**
 * Read and write external storage, in the order the screens request them.
 */
val STORAGE = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

/** The activities started since the last call, oldest first: "class" or "action package". */
fun Activity.started(): List<String> = generateSequence { shadowOf(this).nextStartedActivity }
    .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
    .map { it.component?.className ?: "${it.action} ${it.`package`}" }.toList().reversed()

/** Waits until [last] is started, and gives all that was started until then, as [started] does. */
fun AppTestBase.startedUntil(a: Activity, last: String): List<String> =
    mutableListOf<String>().also { seen -> waitFor(last) { seen += a.started(); last in seen } }

/** FileProvider caches its roots per process; each test has its own external storage folder. */
abstract class FileTestBase : AppTestBase() {
    @Before
    fun clearFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

class MyFragmentTest : FileTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val qrPath get() = ImageDirectory.imageDirPath() + "wx_qrcode.png"

    /**
     * commitNow attaches the fragment synchronously, so its views exist by the time open()
     * returns.
     */
    private fun open(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, MyFragment()).commitNow()
    }

    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun FragmentActivity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Identifies the settings icon by the resource it was created from; its drawable follows the
     * user's sex.
     */
    private fun FragmentActivity.icon() = shadowOf(findViewById<ImageView>(R.id.img_setting).drawable).createdFromResId

    /** A direct call to the backend as the logged-in user, behind the app's back. */
    private fun asUser(path: String, more: String = "") =
        URL("${server.baseUrl()}$path?userId=${App.loginInfo.data.userId}&token=${App.loginInfo.data.token}$more").readText()

    @Test
    fun vipUserSeesStatusAndEntries() {
        loginByPhone("13800006001")
        server.addVipCode("VIPCODE001", 30, false)
        var ok = false
        // The code is exchanged before the tab opens, so the tab's first load already sees a VIP
        // user.
        AccountManager.getInstance().convertVIP(app, "VIPCODE001", App.loginInfo.data.userId, object : AccountManager.QueryCodeCallback {
            override fun querySuccess(userdata: String) { ok = true }
            override fun queryError(error: String, retCode: Int) = fail(error)
        })
        waitFor("code") { ok }
        val a = open()
        waitFor("vip text") { a.text(R.id.tv_vip_status).startsWith("会员 ") }
        // The expected date is formatted as yyyy-MM-dd from the validity time stored on App.
        val date = SimpleDateFormat("yyyy-MM-dd").format(Date(App.userInfo.data.userValidityTime))
        assertEquals("会员 $date 到期" to "用户6001", a.text(R.id.tv_vip_status) to a.text(R.id.tv_nickname))

        var home = 0
        LocalBroadcastManager.getInstance(a).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { home++ }
        }, IntentFilter("ACTION_JUMP_HOME"))
        // Nine rows are tapped. The first seven start activities in order, with nickname and
        // settings both opening SettingActivity. Study reorder broadcasts the jump home instead,
        // and share, tapped last, leaves only the toast checked below.
        listOf(R.id.layout_about, R.id.layout_private, R.id.layout_agreement, R.id.layout_vip_help,
            R.id.layout_convert_vip, R.id.img_setting, R.id.tv_nickname, R.id.layout_study_reorder, R.id.layout_share)
            .forEach { a.tap(it) }
        assertEquals(listOf(AboutActivity::class, PrivacyPolicyActivity::class, AgreementActivity::class,
            VipHelpActivity::class, ConvertVipActivity::class, SettingActivity::class, SettingActivity::class)
            .map { it.java.name }, a.started())
        waitFor("jump home") { home == 1 }
        assertEquals("手机中未安装邮箱APP！请先到市场中下载", ShadowToast.getTextOfLatestToast())

        a.tap(R.id.layout_buy)
        val buy = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(BuyActivity::class.java.name, buy.component!!.className)
        // Returning RESULT_OK from the purchase screen makes the tab show the coupon dialog.
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, null)
        assertTrue(ShadowDialog.getLatestDialog() is CouponDialog)
    }

    @Test
    fun vipStatusAndSexIcon() {
        loginByPhone("13800002222")
        // The sex is URL-encoded because it travels as a query value.
        asUser("user/update", "&sex=" + URLEncoder.encode("男", "UTF-8"))
        var a = open()
        waitFor("info") { a.icon() == R.drawable.my_male }
        // A user without VIP sees the buy prompt instead of an expiry date.
        assertEquals("购买会员解锁全部视频" to "用户2222", a.text(R.id.tv_vip_status) to a.text(R.id.tv_nickname))

        var order = ""
        // A custom-price order for pforever is placed through PayManager. The server then marks it
        // paid, and the reopened tab shows permanent membership.
        PayManager.getInstance().payCustomPriceOrder(app, PayType.WECHAT_PAY, "99.9", "pforever", object : PayManager.QueryCallback {
            override fun querySuccess(json: String) { order = Gson().fromJson(json, WxSubmitOrderEntity::class.java).data.orderId }
            override fun queryError(msg: String) = fail(msg)
        })
        waitFor("order") { order.isNotEmpty() }
        server.payOrder(order)
        a = open()
        waitFor("forever") { a.text(R.id.tv_vip_status) == "永久会员" }
    }

    @Test
    fun loggedOutEntriesGoToLogin() {
        val a = open()
        listOf(R.id.layout_study_reorder, R.id.tv_nickname, R.id.img_setting).forEach { a.tap(it) }
        assertEquals(List(3) { LoginWXActivity::class.java.name }, a.started())
        a.tap(R.id.layout_convert_vip)
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginWXActivity::class.java.name to "vip", login.component!!.className to login.getStringExtra("from"))
        assertEquals("vip", App.startPage)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownUserIsLoggedOut() {
        loginByPhone("13800003333")
        // Deleting the account on the server makes the tab's first user query fail. That logs the
        // user out, opens login and shows a toast.
        asUser("user/delete")
        val a = open()
        waitFor("logged out") { !App.isLogin }
        assertEquals(LoginWXActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("用户不存在或已过期请重新登录!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrAnswerAfterScreenClosedCrashesNothing() = catchUncaught {
        val held = CountDownLatch(1)
        // The QR answer is held until after the screen is destroyed, so it arrives with no view
        // left to update.
        withAnswer("wx/qrcode", { held.await(); it }) {
            val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
            screen.get().supportFragmentManager.beginTransaction().add(android.R.id.content, MyFragment()).commitNow()
            screen.pause().stop().destroy()
            held.countDown()
            settle()
        }
        assertNull(crash)
    }

    @Test
    fun qrRetriesAfterFailedFetch() {
        // The first fetch fails against a loopback port with nothing listening, which leaves the
        // loading layout up. Restoring the server address and tapping that layout retries the
        // fetch.
        Backend.baseUrl = "http://127.0.0.1:1/"
        val a = open()
        val loading = a.findViewById<View>(R.id.layout_loading)
        waitFor("loading shown") { loading.visibility == View.VISIBLE }
        Backend.baseUrl = server.baseUrl()
        loading.performClick()
        // Success means three things hold: the file was written, the loading layout is hidden, and
        // the image shows a decoded bitmap.
        waitFor("qr shown from file") {
            File(qrPath).length() > 0 && loading.visibility == View.GONE && a.findViewById<ImageView>(R.id.img_qrcode).drawable is BitmapDrawable
        }
        // The path of the saved QR is kept on App.
        assertEquals(qrPath, App.sWxQrcodeImgPath)
    }

    @Test
    fun weChatButtonChecksWeChatAndPermission() {
        val a = open()
        a.tap(R.id.btn_get_wx)
        // Without WeChat installed, the button only shows a toast.
        assertEquals("手机中未安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        installWeChat()
        a.tap(R.id.btn_get_wx)
        val ask = shadowOf(a).lastRequestedPermission
        assertArrayEquals(STORAGE, ask.requestedPermissions)
        a.onRequestPermissionsResult(ask.requestCode, STORAGE, intArrayOf(-1, -1))
        // A denied permission starts nothing.
        assertEquals(listOf<String>(), a.started())
        shadowOf(app).grantPermissions(*STORAGE)
        // Granting permission without a tap is enough; the media scan broadcast shows that the QR
        // file was written.
        waitFor("qr saved and written again") { shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE } }
        a.tap(R.id.btn_get_wx)
        // With the file in place, one tap shares it to WeChat.
        assertEquals(listOf("${Intent.ACTION_SEND} $WX"), a.started())
        File(qrPath).delete()
        a.tap(R.id.btn_get_wx)
        // With the file deleted, the tap ends on WeChat's launcher only some time later, so
        // startedUntil waits for that start.
        assertEquals(listOf("$WX.ui.LauncherUI"), startedUntil(a, "$WX.ui.LauncherUI"))
    }
}
