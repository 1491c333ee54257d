/*
 * Robolectric tests of BuyActivity, the membership purchase page. They cover the tiers loaded from
 * the backend, the price and term each tier selects, the coupon state, the WeChat pay hand-off,
 * the reminder dialog and the result the page returns to the My tab. open() waits until a
 * productId is chosen, so assertions run only after the tier list has arrived. App.couponConverted
 * and App.pendingRefresh are global flags that tests set before opening the activity.
 */
package com.welrerel.gushi.ui.pay

import android.app.Activity
import android.content.*
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrerel.gushi.*
import com.welrerel.gushi.dialog.*
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.ui.my.MyFragment
import com.welrerel.gushi.utils.SpHelper
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

class BuyActivityTest : AppTestBase() {

    /**
     * App.pendingRefresh is process-wide, so it is reset here to keep the reminder dialog from
     * showing in later tests.
     */
    @After
    fun noRefresh() { App.pendingRefresh = false }

    private fun open(intent: Intent? = null): BuyActivity {
        val a = Robolectric.buildActivity(BuyActivity::class.java, intent).setup().get()
        waitFor("tiers") { a.productId.isNotEmpty() }
        return a
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun payCreatesUnpaidOrderAndHandsPayReqToWeChat() {
        loginByPhone("13800005001")
        installWeChat()
        val a = open()
        a.findViewById<View>(R.id.pay_btn).performClick()
        var sent: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so the first non-null
        // one is kept in sent.
        waitFor("PayReq") { sent = shadowOf(a).nextStartedActivity; sent != null }
        assertEquals("com.tencent.mm.PayEntry", sent!!.component!!.className)
        val req = sent!!.extras!!
        assertEquals("YOUR_WECHAT_APP_ID", req.getString("_wxapi_payreq_appid"))
        assertEquals("1900000000", req.getString("_wxapi_payreq_partnerid"))
        // A prepay id here is wx followed by 28 lower-case hex digits, 30 characters in all.
        assertTrue(req.getString("_wxapi_payreq_prepayid")!!.matches(Regex("wx[0-9a-f]{28}")))
        assertEquals("Sign=WXPay", req.getString("_wxapi_payreq_packagevalue"))
        var checked = false
        // Fetching user info after the order is sent shows that creating the order alone grants no
        // VIP.
        AccountManager.getInstance().queryUserInfo(a, object : AccountManager.QueryCallback {
            override fun querySuccess(json: String) { checked = true }
            override fun queryError(msg: String) {}
        })
        waitFor("user info") { checked }
        assertFalse(App.userInfo.isVip)
    }

    @Test
    fun tiersAndListeners() {
        loginByPhone()
        val a = open()
        // With all three tiers the page opens on the forever tier, so the summary shows 99.9 and a
        // permanent term.
        assertEquals(listOf("月度会员", "￥29.9", "季度会员", "￥59.9", "永久会员", "￥99.9", "99.9", "有效期永久"),
            listOf(R.id.price_0_name, R.id.price_0_txt, R.id.price_1_name, R.id.price_1_txt, R.id.price_2_name,
                R.id.price_2_txt, R.id.price_txt, R.id.long_txt).map { a.text(it) })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.price_1_layout).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.price_2_layout).visibility)
        val coupon = a.findViewById<View>(R.id.btn_get_coupon)
        // Each tier click sets productId and the summary price and term; only the forever tier
        // makes the coupon button clickable.
        for ((tier, want) in listOf(R.id.price_0_layout to "p31 29.9 有效期31天 false",
                R.id.price_1_layout to "p90 59.9 有效期90天 false", R.id.price_2_layout to "pforever 99.9 有效期永久 true")) {
            a.findViewById<View>(tier).performClick()
            assertEquals(want, "${a.productId} ${a.text(R.id.price_txt)} ${a.text(R.id.long_txt)} ${coupon.isClickable}")
        }
    }

    @Test
    fun onlyTheTiersTheBackendHasAreShown() {
        // withAnswer cuts the price/list reply down to its first count entries. The last tier
        // present is the one selected: with two tiers the 90-day term shows, and with one tier the
        // 31-day term shows.
        for (count in 1..2) withAnswer("price/list", { json ->
            val all = com.google.gson.JsonParser.parseString(json).asJsonObject
            all.add("data", com.google.gson.JsonArray().apply { for (i in 0 until count) add(all["data"].asJsonArray[i]) })
            all.toString()
        }) {
            val a = Robolectric.buildActivity(BuyActivity::class.java).setup().get()
            waitFor("tiers") { a.text(R.id.price_0_txt).isNotEmpty() }
            assertEquals(if (count == 2) View.VISIBLE else View.GONE, a.findViewById<View>(R.id.price_1_layout).visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.price_2_layout).visibility)
            assertEquals(if (count == 2) "有效期90天" else "有效期31天", a.text(R.id.long_txt))
        }
    }

    @Test
    fun exchangedCouponHidesCouponEntriesAndForeverCosts99() {
        loginByPhone()
        // After a coupon exchange the forever tier costs 9.9 instead of 99.9. It stays at 9.9
        // after another tier is picked and then the forever tier is picked again.
        App.couponConverted = true
        val a = open()
        assertEquals("￥9.9 9.9", "${a.text(R.id.price_2_txt)} ${a.text(R.id.price_txt)}")
        assertEquals(View.GONE, a.findViewById<View>(R.id.coupon_layout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.convert_vip_layout).visibility)
        a.findViewById<View>(R.id.price_0_layout).performClick()
        a.findViewById<View>(R.id.price_2_layout).performClick()
        assertEquals("pforever 9.9", "${a.productId} ${a.text(R.id.price_txt)}")
    }

    @Test
    fun payNeedsWeChatThenLogin() {
        loginByPhone()
        val a = open()
        a.findViewById<View>(R.id.pay_btn).performClick()
        assertEquals("手机中未安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        // When logged out with WeChat present, pay sends the user to WeChat login tagged from=pay
        // and closes the purchase page.
        AccountManager.getInstance().quitLogin()
        installWeChat()
        a.findViewById<View>(R.id.pay_btn).performClick()
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginWXActivity::class.java.name, login.component!!.className)
        assertEquals("pay", login.getStringExtra("from"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun knownDialogUntilNotRemindedAgain() {
        loginByPhone()
        App.pendingRefresh = true
        open()
        // Advancing the main looper's clock by 500 ms gives the reminder dialog time to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val known = ShadowDialog.getLatestDialog()
        assertTrue(known is KnownDialog)
        known.findViewById<View>(R.id.no_alert).performClick()
        // no_alert stores the flag that keeps the dialog from returning, so the second open adds
        // no KnownDialog and the count stays at 1.
        assertTrue(SpHelper.getBoolean("alloned_nobuy_noalert", false))
        open()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is KnownDialog })
    }

    @Test
    fun backReturnsOkAndMyPageOffersCouponUnlessExchanged() {
        loginByPhone()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The broadcast switches MainActivity to the My tab, whose layout_buy opens BuyActivity
        // for a result.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("ACIONT_JUMP_MY"))
        waitFor("my tab") { main.supportFragmentManager.findFragmentById(R.id.main_container) is MyFragment }
        for (exchanged in listOf(false, true)) {
            App.couponConverted = exchanged
            main.findViewById<View>(R.id.layout_buy).performClick()
            val started = shadowOf(main).nextStartedActivityForResult
            val buy = open(started.intent)
            buy.onBackPressed()
            assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
            // RESULT_OK is fed back to MainActivity after each round. Across the unexchanged and
            // the exchanged round together, exactly one CouponDialog appears.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is CouponDialog })
    }
}
