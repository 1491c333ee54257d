/*
 * Robolectric tests of the profile form, the nickname and sex editors, and the settings page's
 * log-out and account deletion. Each test logs in with loginByPhone, opens screens through open,
 * clicks views by id, then checks the latest toast, the next started activity and the static App
 * login fields. later advances only simulated main-looper time, so delayed navigation is checked
 * without real waiting, while saved data and toasts are awaited with waitFor. Static App fields
 * carry over between steps, so a test sets or clears them itself before checking them.
 */
package com.welrerel.gushi.ui.Setting

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welrerel.gushi.App
import com.welrerel.gushi.AppTestBase
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.Backend
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.ui.my.ConvertVipActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class AccountSettingTest : AppTestBase() {

    /**
     * setup() runs create through resume, so views exist before clicks; the phone extra is always
     * 13800001234, which the profile tests expect as the seeded nickname.
     */
    private fun <T : Activity> open(cls: Class<T>, from: String? = null): T =
        Robolectric.buildActivity(cls, Intent().putExtra("from", from).putExtra("phone", "13800001234")).setup().get()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Runs main-looper tasks that fall due within ms of simulated time: later(1000) fires a start
     * delayed by one second, and no real time passes.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * nextStartedActivity removes the start it returns, so each call sees the following start, or
     * null once none is left.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun startedAsNewTask(a: Activity) = shadowOf(a).nextStartedActivity.let {
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with both flags and comparing to both fails unless NEW_TASK and CLEAR_TASK are
        // each set; reading the flags fails the test if no start was recorded.
        assertEquals(newTask, it.flags and newTask)
        it.component?.className
    }

    @Test
    fun profileRefusesBadNamesThenSavesAndRoutes() {
        loginByPhone()
        val profile = open(MakeUserInfoActivity::class.java, "pay")
        waitFor("phone seeded as name") { App.userInfo.data.userNickName == "13800001234" }
        val name = profile.findViewById<EditText>(R.id.edit_name)
        // Each bad name needs its own refusal toast: a space, an emoji, then empty; the input
        // doubles as the assertion message.
        for ((text, refusal) in listOf("Tom Lee" to "名称中不可包含非法字符", "小明😀" to "名称中不可包含emoj表情", "" to "昵称不可为空")) {
            name.setText(text)
            click(profile, R.id.ok_btn)
            assertEquals(text, refusal, toast())
        }
        // A second of simulated time after the refusals must start nothing, which shows that none
        // of them navigated.
        later(1000)
        assertNull(started(profile))
        name.setText("小明")
        click(profile, R.id.txt_girl)
        click(profile, R.id.ok_btn)
        later(1000)
        assertEquals(BuyActivity::class.java.name, started(profile))
        assertTrue(profile.isFinishing)
        waitFor("profile saved") { App.userInfo.data.userNickName == "小明" }
        assertEquals(2, App.userInfo.data.userSex)
    }

    @Test
    fun profileRoutesByFromOnSkipAndOk() {
        loginByPhone()
        for ((from, target) in listOf("pay" to BuyActivity::class.java.name, "course" to null, "home" to MainActivity::class.java.name)) {
            val profile = open(MakeUserInfoActivity::class.java, from)
            // Cleared first so the check below proves that skip sets the login flag itself.
            App.isLogin = false
            profile.findViewById<EditText>(R.id.edit_name).setText("Skipped")
            click(profile, R.id.txt_girl)
            // No later() follows, so skip must start its target at once; course starts nothing.
            click(profile, R.id.skip_txt)
            assertEquals("$from", target, started(profile))
            assertTrue(App.isLogin && profile.isFinishing)
        }
        // Skip saves nothing: the nickname stays the seeded phone and sex stays 0 despite the
        // typed name and girl choice.
        waitFor("seeded name") { App.userInfo.data.userNickName == "13800001234" }
        assertEquals(0, App.userInfo.data.userSex)
        // A null from routes like home, and Tom-Lee passes the name check, so a hyphen is accepted
        // where a space was refused.
        for ((from, target) in listOf("vip" to ConvertVipActivity::class.java.name, "course" to null, null to MainActivity::class.java.name)) {
            val profile = open(MakeUserInfoActivity::class.java, from)
            profile.findViewById<EditText>(R.id.edit_name).setText("Tom-Lee")
            click(profile, R.id.ok_btn)
            later(1000)
            assertEquals("$from", target, started(profile))
            assertTrue(profile.isFinishing)
        }
    }

    @Test
    fun settingsEditNameAndSexThenLogOut() {
        loginByPhone()
        val nick = open(SetNickNameActivity::class.java)
        nick.findViewById<EditText>(R.id.nickname_txt).setText("a b")
        click(nick, R.id.ok_btn)
        assertEquals("名称中不可包含非法字符", toast())
        nick.findViewById<EditText>(R.id.nickname_txt).setText("小红")
        click(nick, R.id.ok_btn)
        waitFor("nickname saved") { nick.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.tab_my)
        waitFor("name on my tab") { main.findViewById<TextView>(R.id.tv_nickname).text == "小红" }
        val sex = open(SetSexActivity::class.java)
        // The boy mark is hidden before any choice, and the girl mark once boy_layout is clicked.
        assertEquals(View.GONE, sex.findViewById<View>(R.id.boy_btn).visibility)
        click(sex, R.id.boy_layout)
        assertEquals(View.GONE, sex.findViewById<View>(R.id.girl_btn).visibility)
        click(sex, R.id.ok_btn)
        waitFor("sex saved") { sex.isFinishing }

        val settings = open(SettingActivity::class.java)
        assertEquals("小红", settings.findViewById<TextView>(R.id.nickname_txt).text.toString())
        assertEquals("男", settings.findViewById<TextView>(R.id.sex_txt).text.toString())
        App.couponConverted = true
        click(settings, R.id.quit_btn)
        assertEquals(MainActivity::class.java.name, startedAsNewTask(settings))
        assertFalse(App.isLogin || App.couponConverted)
        assertEquals(AccountManager.LoginStateEnum.NOLOGIN, AccountManager.getInstance().loginState)
    }

    @Test
    fun deleteAccountAsksThenDeletes() {
        loginByPhone()
        val oldId = App.userInfo.data.userId
        val settings = open(SettingActivity::class.java)
        click(settings, R.id.deluser_btn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.close_img).performClick()
        assertTrue(App.isLogin)
        later(500)
        click(settings, R.id.deluser_btn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sure_btn).performClick()
        // later(200) inside the condition advances simulated time on each check, so delayed
        // main-thread work can produce the toast.
        waitFor("deleted") { later(200); toast() != null }
        assertFalse(App.isLogin)
        assertEquals("用户已注销", toast())
        assertEquals(MainActivity::class.java.name, startedAsNewTask(settings))
        // A fresh login must get a different userId, showing the old account was removed.
        loginByPhone()
        assertNotEquals(oldId, App.userInfo.data.userId)
    }

    @Test
    fun deleteOfUnknownAccountShowsServerError() {
        loginByPhone()
        val settings = open(SettingActivity::class.java)
        var gone = false
        // Deletes the same account directly through Backend, so the screen's own delete then
        // targets an account that no longer exists.
        Backend.post("user/delete", mapOf("userId" to App.loginInfo.data.userId, "token" to App.loginInfo.data.token),
            object : Backend.Callback {
                override fun success(json: String) { gone = true }
                override fun error(msg: String, code: Int) {}
            })
        waitFor("deleted elsewhere") { gone }
        click(settings, R.id.deluser_btn)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sure_btn).performClick()
        waitFor("error toast") { toast() != null }
        assertEquals(settings.getString(R.string.server_error), toast())
        // On failure the screen stays open, and a second later the delete button accepts clicks
        // again.
        assertFalse(settings.isFinishing)
        later(1000)
        assertTrue(settings.findViewById<View>(R.id.deluser_btn).isClickable)
    }
}
