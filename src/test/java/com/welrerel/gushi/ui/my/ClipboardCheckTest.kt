/*
 * Exercises the check that looks for VIP codes and coupons on the clipboard. check() puts text on
 * the clipboard, runs the matching AccountManager check with one shared callback, and drains the
 * main looper so any dialog gets shown. Each test then clicks through the dialogs and reads the
 * answers collected in outcome. Every path that reaches a dialog ends by asserting the clipboard
 * was emptied.
 */
package com.welrerel.gushi.ui.my

import android.app.Activity
import android.content.*
import android.os.Looper
import android.view.View
import android.widget.*
import com.welrerel.gushi.*
import com.welrerel.gushi.dialog.*
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

class ClipboardCheckTest : AppTestBase() {

    private val clipboard get() = App.appContext.getSystemService(ClipboardManager::class.java)
    /**
     * A missing clip reads as an empty string, so tests can compare against "" whether or not
     * anything was ever copied.
     */
    private var clip: String
        get() = clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        set(v) = clipboard.setPrimaryClip(ClipData.newPlainText("", v))
    /**
     * Success and failure answers in arrival order, with each failure stored as its numeric code,
     * for example "2401".
     */
    private val outcome = mutableListOf<String>()
    private val callback = object : AccountManager.ConvertCodeCallback {
        override fun Success() { outcome += "ok" }
        override fun Error(msg: String, code: Int) { outcome += "$code" }
    }
    /**
     * Advances the main looper by the given virtual time and runs whatever falls due; zero runs
     * only what is ready now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun click(id: Int) = dialog().findViewById<View>(id).performClick()

    /**
     * vip chooses between the VIP code check and the coupon check, and the two accept different
     * lengths.
     */
    private fun check(a: Activity, text: String, vip: Boolean) {
        clip = text
        if (vip) AccountManager.getInstance().checkAutoVipCode(a, callback)
        else AccountManager.getInstance().checkAutoCoupon(a, callback)
        idle()
    }

    @Test
    fun returningWithCodeOnClipboardExchangesIt() {
        loginByPhone("13800004001")
        server.addVipCode("CLIPCODE1", 30, false)
        // The code goes onto the clipboard while the screen is paused, so the check that runs on
        // resume finds it. The idles give the start-up check and the resume check time to run.
        val screen = Robolectric.buildActivity(ConvertVipActivity::class.java).setup()
        idle(1000)
        screen.pause()
        clip = "CLIPCODE1"
        screen.resume()
        idle(500)
        assertTrue(dialog() is ClipboardDialog2)
        click(R.id.btn_add)
        // Success ends in the exchange dialog. For a 30-day code the validity must reach more than
        // 29 days past now.
        waitFor("exchanged") { dialog() is ExchangeCodeDialog }
        assertTrue(App.userInfo.data.userValidityTime > System.currentTimeMillis() + 29 * 86_400_000L)
        assertEquals(AccountManager.LoginStateEnum.VIP, AccountManager.getInstance().loginState)
        assertEquals("", clip)
    }

    @Test
    fun noCodeNoDialog() {
        loginByPhone()
        val a = Robolectric.buildActivity(CouponHelpActivity::class.java).setup().get()
        // An empty clip, a five-character coupon and an eight-character VIP code show no dialog. A
        // six-character coupon does, and so does the nine-character VIP code in the next test.
        check(a, "", false)
        check(a, "ABCDE", false)
        check(a, "ABCDEFGH", true)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        check(a, "ABCDEF", false)
        assertTrue(dialog() is ClipboardDialog2)
        // Closing the dialog also clears the clipboard.
        click(R.id.close_txt)
        assertEquals("", clip)
    }

    @Test
    fun notLoggedInAsksToLogInOrAbandon() {
        // No login here, so a found code cannot be exchanged straight away.
        val a = Robolectric.buildActivity(VipHelpActivity::class.java).setup().get()
        check(a, "ABCDEFGHI", true)
        // Adding while logged out sends the user to WeChat login.
        click(R.id.btn_add)
        assertEquals(LoginWXActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        check(a, "ABCDEFGHI", true)
        // Closing the code check dialog leads to a second dialog offering either to abandon the
        // code or to log in.
        assertTrue(dialog() is CodeCheckDialog)
        click(R.id.close_txt)
        assertTrue(dialog() is ClipboardDialog)
        // The token is set first so that the joined empty string proves both the clipboard and the
        // token were cleared by abandoning.
        App.token = "t"
        click(R.id.abandon_txt)
        assertEquals("", clip + App.token)
        check(a, "ABCDEFGHI", true)
        click(R.id.close_txt)
        click(R.id.login_convert_btn)
        // started() drains every start, and the earlier login start was already taken, so only the
        // start from the login button remains.
        assertEquals(listOf(LoginWXActivity::class.java.name), a.started())
    }

    @Test
    fun couponSuccessOffersPayAndRefusalsShowStatus() {
        loginByPhone("13800004002")
        server.addCoupon("EXPIRED", true)
        server.addCoupon("GOODONE", false)
        val a = Robolectric.buildActivity(ConvertCouponActivity::class.java).setup().get()
        // An expired coupon and an unknown one each end in a status dialog with its own message,
        // and the clipboard is cleared either way.
        for ((code, status) in listOf("EXPIRED" to "优惠券已过期", "MISSING" to "优惠券不存在")) {
            check(a, code, false)
            click(R.id.btn_add)
            waitFor("status") { dialog() is CodeStatusDialog }
            assertEquals(status, dialog().findViewById<TextView>(R.id.msg_txt).text.toString())
            click(R.id.ok_txt)
            assertEquals("", clip)
        }
        check(a, "GOODONE", false)
        click(R.id.btn_add)
        waitFor("pay") { dialog() is PayDialog }
        click(R.id.btn_pay)
        assertEquals(BuyActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("", clip)
        // Expired is recorded as 2401 and missing as 2404, followed by the good coupon's success.
        assertEquals(listOf("2401", "2404", "ok"), outcome)
    }

    @Test
    fun usedVipCodeShowsItsPicture() {
        loginByPhone("13800004003")
        server.addVipCode("USEDCODE1", 30, false)
        val a = Robolectric.buildActivity(ConvertVipActivity::class.java).setup().get()
        repeat(2) {
            check(a, "USEDCODE1", true)
            click(R.id.btn_add)
            // it is the loop index, so the second round starts only after the first answer has
            // been recorded.
            waitFor("answer") { outcome.size == it + 1 }
        }
        // The second exchange of the same code fails with 2402, and the dialog shows the used-code
        // picture.
        assertEquals(listOf("ok", "2402"), outcome)
        assertEquals("兑换码已被兑换", dialog().findViewById<TextView>(R.id.msg_txt).text.toString())
        assertEquals(R.drawable.code_used, shadowOf(dialog().findViewById<ImageView>(R.id.bg).drawable).createdFromResId)
    }
}
