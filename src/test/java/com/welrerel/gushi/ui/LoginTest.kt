package com.welrerel.gushi.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welrerel.gushi.App
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.LoginEntity
import com.welrerel.gushi.bean.UserInfoEntity
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.AccountManager.AccountAuthEnum
import com.welrerel.gushi.manager.AccountManager.LoginStateEnum
import com.welrerel.gushi.ui.Setting.MakeUserInfoActivity
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTestBase() {
    private val accounts = AccountManager.getInstance()

    private fun phoneScreen() = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun wechatAnswer(code: String, err: Int = BaseResp.ErrCode.ERR_OK): WXEntryActivity {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = err; this.code = code })
        return entry
    }

    @Test
    fun phoneLoginOpensProfile() {
        val login = Robolectric.buildActivity(LoginWXActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.phone_txt).performClick()
        assertEquals(LoginPhoneActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val phone = phoneScreen()
        phone.findViewById<EditText>(R.id.phone_edit).setText("13900005678")
        phone.findViewById<TextView>(R.id.get_code_btn).performClick()
        waitFor("sms toast") { toast() == "验证码已发送" }
        phone.findViewById<EditText>(R.id.sms_code_edit).setText(server.lastSmsCode("13900005678"))
        phone.findViewById<TextView>(R.id.login_btn).performClick()
        waitFor("profile screen") { phone.isFinishing }
        val next = shadowOf(phone).nextStartedActivity
        assertEquals(MakeUserInfoActivity::class.java.name, next.component?.className)
        assertEquals("home", next.getStringExtra("from"))
        assertEquals("13900005678", next.getStringExtra("phone"))
        assertTrue(App.isLogin)
        assertEquals(LoginStateEnum.LOGIN, accounts.loginState)
        assertEquals("用户5678", App.userInfo.data.defaultNickName)
        assertEquals(App.loginInfo.data.userId, App.userInfo.data.userId)
    }

    @Test
    fun wechatLoginAndSkip() {
        val login = Robolectric.buildActivity(LoginWXActivity::class.java).setup().get()
        login.findViewById<View>(R.id.login_wx_layout).performClick()
        assertEquals("手机中未安装微信，请先安装微信客户端", toast())
        assertNull(shadowOf(login).nextStartedActivity)

        installWeChat()
        login.findViewById<View>(R.id.login_wx_layout).performClick()
        val sent = shadowOf(login).nextStartedActivity
        assertEquals("com.tencent.mm", sent.component?.packageName)
        val req = SendAuth.Req(sent.extras)
        assertEquals("snsapi_userinfo", req.scope)
        assertEquals("gushi_login", req.state)

        val entry = wechatAnswer("wx-auth-1")
        assertTrue(entry.isFinishing)
        waitFor("main screen") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(App.isLogin)
        assertEquals(AccountAuthEnum.WECHAT, App.accountAuthState)
        assertEquals("wx-auth-1", App.thirdUserTicket.authCode)
        assertEquals(App.loginInfo.data.userId, App.userInfo.data.userId)

        login.findViewById<TextView>(R.id.skip_txt).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val again = Robolectric.buildActivity(LoginWXActivity::class.java).setup().get()
        again.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun failedLoginsStayLoggedOut() {
        val phone = phoneScreen()
        phone.findViewById<TextView>(R.id.get_code_btn).performClick()
        waitFor("empty phone") { toast() == "手机号为空" }
        phone.findViewById<EditText>(R.id.phone_edit).setText("13900001111")
        phone.findViewById<TextView>(R.id.get_code_btn).performClick()
        waitFor("sms") { toast() == "验证码已发送" }
        val wrong = if (server.lastSmsCode("13900001111") == "000000") "111111" else "000000"
        phone.findViewById<EditText>(R.id.sms_code_edit).setText(wrong)
        phone.findViewById<TextView>(R.id.login_btn).performClick()
        waitFor("error toast") { toast() == "验证码错误" }
        assertFalse(phone.isFinishing)
        assertNull(shadowOf(phone).nextStartedActivity)
        assertFalse(App.isLogin)

        val cancelled = wechatAnswer("wx-auth-2", BaseResp.ErrCode.ERR_USER_CANCEL)
        assertTrue(cancelled.isFinishing)
        val login = Robolectric.buildActivity(LoginWXActivity::class.java).setup().get()
        wechatAnswer("")
        waitFor("wechat error") { toast() == "授权码为空" }
        assertFalse(login.isFinishing)
        assertFalse(App.isLogin)
        assertEquals(LoginStateEnum.NOLOGIN, accounts.loginState)
    }

    @Test
    fun loginSurvivesRestartUntilLogout() {
        loginByPhone()
        val userId = App.userInfo.data.userId
        fun restart() {
            App.userInfo = UserInfoEntity(); App.loginInfo = LoginEntity(); App.isLogin = false
            App.accountAuthState = AccountAuthEnum.NOTHING; accounts.loginState = LoginStateEnum.NOLOGIN
            accounts.initUserInfo()
        }
        restart()
        assertTrue(App.isLogin)
        assertEquals(LoginStateEnum.LOGIN, accounts.loginState)
        assertEquals(AccountAuthEnum.PHONE, App.accountAuthState)
        assertEquals(userId, App.userInfo.data.userId)
        var answer: String? = null
        accounts.queryUserInfo(App.appContext, object : AccountManager.QueryCallback {
            override fun querySuccess(json: String) { answer = "ok" }
            override fun queryError(msg: String) { answer = msg }
        })
        waitFor("user info") { answer != null }
        assertEquals("ok", answer)

        accounts.quitLogin()
        restart()
        assertFalse(App.isLogin)
        assertNull(App.userInfo.data)
        assertEquals(LoginStateEnum.NOLOGIN, accounts.loginState)
    }
}
