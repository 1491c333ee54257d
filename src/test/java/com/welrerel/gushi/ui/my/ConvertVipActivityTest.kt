/*
 * Tests the VIP code exchange screen: the length check, the guard against rapid clicks, each
 * backend answer, and a successful exchange. On success membership is extended, the my tab is
 * updated, and a jump to that tab is broadcast. submit() opens a fresh screen, types the code and
 * presses convert.
 */
package com.welrerel.gushi.ui.my

import android.content.*
import android.view.View
import android.widget.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrerel.gushi.*
import com.welrerel.gushi.dialog.*
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.main.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.*

class ConvertVipActivityTest : AppTestBase() {

    private fun submit(code: String) = Robolectric.buildActivity(ConvertVipActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.code_edit).setText(code)
        findViewById<View>(R.id.convert_btn).performClick()
    }

    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun validCodeExtendsValidityAndJumpsToMy() {
        loginByPhone("13800003001")
        server.addVipCode("VIPCODE01", 30, false)
        // Counts broadcasts of the jump-to-my action on the app-wide local broadcast manager.
        var jumps = 0
        LocalBroadcastManager.getInstance(App.appContext).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { jumps++ }
        }, IntentFilter("ACIONT_JUMP_MY"))
        // The main activity switches to the my tab and waits for the user's nickname. It is then
        // paused while the exchange screen sits on top of it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().showTab(main.get().myFragment)
        fun my(id: Int) = main.get().findViewById<TextView>(id).text.toString()
        waitFor("my tab") { my(R.id.tv_nickname) == "用户3001" }
        settle()
        main.pause()
        val a = submit("VIPCODE01")
        waitFor("success dialog") { ShadowDialog.getLatestDialog() is ExchangeSuccessDialog }
        // A 30-day code must push validity to more than 29 days past now.
        assertTrue(App.userInfo.data.userValidityTime > System.currentTimeMillis() + 29 * 86_400_000L)
        assertEquals(AccountManager.LoginStateEnum.VIP, AccountManager.getInstance().loginState)
        // On resume the my tab must show the new membership status.
        main.resume()
        assertTrue(my(R.id.tv_vip_status), my(R.id.tv_vip_status).startsWith("会员 "))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_viptime).performClick()
        // The success dialog's button broadcasts the jump exactly once and closes the exchange
        // screen.
        waitFor("jump to my") { jumps == 1 }
        assertTrue(a.isFinishing)
    }

    @Test
    fun lengthAndRapidClickGuards() {
        loginByPhone()
        val a = submit("12345678")
        // Eight characters are refused by the length check with a toast.
        assertEquals("请输入正确的兑换码！", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.code_edit).setText("1234567")
        // A click within a second of the last one is ignored, so the toast count stays at one.
        // After a one-second sleep the click is handled again and a second toast appears.
        a.findViewById<View>(R.id.convert_btn).performClick()
        assertEquals(1, ShadowToast.shownToastCount())
        Thread.sleep(1000)
        a.findViewById<View>(R.id.convert_btn).performClick()
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun answerCodes() {
        loginByPhone("13800003002")
        // A nine-character code containing a dash gets past the length check and is answered with
        // the code_error string.
        submit("ABC-12345")
        toast(App.appContext.getString(R.string.code_error))
        submit("NOSUCH001")
        toast("兑换码不存在")
        server.addVipCode("VIPCODE02", 30, false)
        submit("VIPCODE02")
        waitFor("success dialog") { ShadowDialog.getLatestDialog() is ExchangeSuccessDialog }
        // Sending the same code again shows the used-code dialog, and its button closes the
        // screen.
        val a = submit("VIPCODE02")
        waitFor("used dialog") { ShadowDialog.getLatestDialog() is VipCodeDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_viptime).performClick()
        assertTrue(a.isFinishing)
    }
}
