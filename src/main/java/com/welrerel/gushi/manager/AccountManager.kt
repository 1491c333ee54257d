/*
 * Runs the account flows against Backend and keeps their result in App's statics. A login stores
 * the LoginEntity and auth kind, then fetches user info, whose answer sets App.userInfo and
 * loginState. Each piece is also saved with SpHelper under its own key, so initUserInfo can
 * rebuild the same state at start, and quitLogin clears both places. Signed-in requests carry
 * userId and token from App.loginInfo through auth(). Backend callbacks run off the main thread,
 * so the clipboard flow returns to it with runOnUiThread before showing dialogs.
 */
package com.welrerel.gushi.manager

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.bean.LoginEntity
import com.welrerel.gushi.bean.UserInfoEntity
import com.welrerel.gushi.dialog.ClipboardDialog2
import com.welrerel.gushi.dialog.CodeCheckDialog
import com.welrerel.gushi.dialog.CodeStatusDialog
import com.welrerel.gushi.dialog.ExchangeCodeDialog
import com.welrerel.gushi.dialog.PayDialog
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.utils.SpHelper

/**
 * Account: login (phone / WeChat), user info, profile, delete, exchange codes and coupons, WeChat QR.
 * The login state lives in App's statics and is saved with SpHelper so initUserInfo() restores it.
 */
class AccountManager {
    companion object {
        @JvmField
        val instance = AccountManager()
        fun getInstance() = instance

        /**
         * SpHelper keys for the login answer JSON, the latest user answer JSON and the
         * AccountAuthEnum name.
         */
        private const val KEY_LOGIN = "login_info"
        private const val KEY_USER = "user_info"
        private const val KEY_AUTH = "account_auth"
    }

    /**
     * VIP follows the stored UserInfoEntity's isVip; NOLOGIN is set only at start and by
     * quitLogin.
     */
    enum class LoginStateEnum { NOLOGIN, LOGIN, VIP }

    enum class AccountAuthEnum { NOTHING, PHONE, WECHAT }

    interface QueryCallback {
        fun queryError(msg: String)
        fun querySuccess(json: String)
    }

    interface QueryCodeCallback {
        fun querySuccess(userdata: String)
        fun queryError(error: String, retCode: Int)
    }

    interface ExcuteCallback {
        fun success(json: String)
        fun error(msg: String)
    }

    interface ConvertCodeCallback {
        fun Success()
        fun Error(msg: String, code: Int)
    }

    private val gson = Gson()

    /**
     * Held only in memory; initUserInfo and storeUserInfo recompute it from App.userInfo.isVip.
     */
    var loginState = LoginStateEnum.NOLOGIN

    /**
     * False when no user info has been loaded, since data is then null.
     */
    val isAllOneVip: Boolean
        get() = App.userInfo.data?.allOneVip == true

    /** Restores a saved login (App.loginInfo, App.userInfo, App.isLogin, loginState). */
    fun initUserInfo() {
        // With no saved login the method returns early and leaves every App field at its default,
        // so the user stays logged out.
        val login = SpHelper.getString(KEY_LOGIN, "")
        if (login.isEmpty()) return
        App.loginInfo = gson.fromJson(login, LoginEntity::class.java)
        val user = SpHelper.getString(KEY_USER, "")
        // The user answer can be missing when the user info request after login failed;
        // App.userInfo then keeps its current value.
        if (user.isNotEmpty()) App.userInfo = gson.fromJson(user, UserInfoEntity::class.java)
        // valueOf throws if the saved name matches no constant; the default only covers a missing
        // key.
        App.accountAuthState = AccountAuthEnum.valueOf(SpHelper.getString(KEY_AUTH, AccountAuthEnum.NOTHING.name))
        App.isLogin = true
        // Derived again instead of saved, so it matches the restored user info.
        loginState = if (App.userInfo.isVip) LoginStateEnum.VIP else LoginStateEnum.LOGIN
    }

    fun quitLogin() {
        // Fresh empty objects instead of null, so readers such as auth() and isAllOneVip get null
        // fields rather than a null object.
        App.userInfo = UserInfoEntity()
        App.loginInfo = LoginEntity()
        App.accountAuthState = AccountAuthEnum.NOTHING
        App.isLogin = false
        App.couponConverted = false
        loginState = LoginStateEnum.NOLOGIN
        // With all three keys gone, the next initUserInfo finds no login and returns early.
        SpHelper.remove(KEY_LOGIN)
        SpHelper.remove(KEY_USER)
        SpHelper.remove(KEY_AUTH)
    }

    /**
     * Base form for signed-in requests; a null userId or token is sent as "" by Backend.post. Each
     * call builds a fresh map, so callers can add their own keys.
     */
    private fun auth(): MutableMap<String, String?> = mutableMapOf(
        "userId" to App.loginInfo.data?.userId,
        "token" to App.loginInfo.data?.token
    )

    /** Stores an answer of user/info or user/update as App.userInfo. */
    private fun storeUserInfo(json: String) {
        // Whatever answer arrives replaces the previous user info wholly, in memory and in
        // SpHelper.
        App.userInfo = gson.fromJson(json, UserInfoEntity::class.java)
        loginState = if (App.userInfo.isVip) LoginStateEnum.VIP else LoginStateEnum.LOGIN
        SpHelper.putString(KEY_USER, json)
    }

    /** Without a login there is nothing to ask: queryError("未登录"). A 401 gives "重新登录". */
    fun queryUserInfo(context: Context?, callback: QueryCallback?) {
        if (!App.isLogin) {
            callback?.queryError("未登录")
            return
        }
        Backend.post("user/info", auth(), object : Backend.Callback {
            override fun success(json: String) {
                storeUserInfo(json)
                callback?.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                // Other codes, including Backend.NETWORK_ERROR, pass the server's or Backend's
                // message through.
                callback?.queryError(if (code == 401) "重新登录" else msg)
            }
        })
    }

    /** sex is the label "男" / "女", or "" to keep it. */
    fun updateUserInfo(nickname: String, sex: String, context: Context?, callback: QueryCallback?) {
        val params = auth()
        params["nickname"] = nickname
        params["sex"] = sex
        // The answer is stored like user/info's, so loginState and the saved user JSON follow the
        // update.
        Backend.post("user/update", params, object : Backend.Callback {
            override fun success(json: String) {
                storeUserInfo(json)
                callback?.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                callback?.queryError(msg)
            }
        })
    }

    fun delUser(userId: String, callback: ExcuteCallback) {
        val params = auth()
        params["userId"] = userId
        Backend.post("user/delete", params, object : Backend.Callback {
            override fun success(json: String) {
                // The local login is cleared before the caller is told, so its callback already
                // sees a logged-out state.
                quitLogin()
                callback.success(json)
            }

            override fun error(msg: String, code: Int) {
                // A 502 is passed as the text "502" so callers can test for it; PayManager does
                // the same.
                callback.error(if (code == 502) "502" else msg)
            }
        })
    }

    /** Success stores the answer (the user's info) after the callback has compared it with the old one. */
    fun convertVIP(context: Context, code: String, userId: String, callback: QueryCodeCallback) {
        exchange("code/vip", code, userId, object : QueryCodeCallback {
            override fun querySuccess(userdata: String) {
                callback.querySuccess(userdata)
                storeUserInfo(userdata)
            }

            override fun queryError(error: String, retCode: Int) {
                callback.queryError(error, retCode)
            }
        })
    }

    /** Success also sets App.couponConverted, the "coupon exchanged" flag. */
    fun convertCoupon(context: Context, code: String, userId: String, callback: QueryCodeCallback) {
        exchange("code/coupon", code, userId, object : QueryCodeCallback {
            override fun querySuccess(userdata: String) {
                // Set before the caller's callback, so it already sees the flag; unlike
                // convertVIP, the answer is not stored as user info.
                App.couponConverted = true
                callback.querySuccess(userdata)
            }

            override fun queryError(error: String, retCode: Int) {
                callback.queryError(error, retCode)
            }
        })
    }

    /**
     * Shared by both code kinds: only the path differs, and the callback gets the server's code,
     * such as 2401, unchanged.
     */
    private fun exchange(path: String, exchangeCode: String, userId: String, callback: QueryCodeCallback) {
        val params = auth()
        params["userId"] = userId
        params["code"] = exchangeCode
        Backend.post(path, params, object : Backend.Callback {
            override fun success(json: String) {
                callback.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                callback.queryError(msg, code)
            }
        })
    }

    /** A VIP code (9+ characters) found on the clipboard. */
    fun checkAutoVipCode(activity: Activity, callback: ConvertCodeCallback) {
        checkClipboard(activity, 9, "兑换码", callback)
    }

    /** A coupon (6+ characters) found on the clipboard. */
    fun checkAutoCoupon(activity: Activity, callback: ConvertCodeCallback) {
        checkClipboard(activity, 6, "优惠券", callback)
    }

    /**
     * Reads the first clip item and, if it is long enough, asks the user on the UI thread to
     * redeem it. Confirming clears the clipboard, sends the code and shows a result dialog; type
     * picks VIP code or coupon and is also shown in CodeStatusDialog.
     */
    private fun checkClipboard(activity: Activity, minLength: Int, type: String, callback: ConvertCodeCallback) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = clipboard?.primaryClip
        // An empty clip, a non-text item or whitespace-only text all end as "", which the next
        // check rejects.
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).text?.toString()?.trim() ?: "" else ""
        // Example: a 7-character text passes the coupon limit of 6 but is ignored as a VIP code,
        // which needs 9.
        if (text.isEmpty() || text.length < minLength) return
        // type doubles as the switch: only the exact VIP label selects code/vip.
        val isVipCode = type == "兑换码"
        activity.runOnUiThread {
            // Logged-out users get CodeCheckDialog instead, and the clipboard is left as it is.
            if (!App.isLogin) {
                CodeCheckDialog(activity).show()
                return@runOnUiThread
            }
            ClipboardDialog2(activity, object : ClipboardDialog2.OkListener {
                override fun onOk() {
                    // Cleared before the request, so the same code is not offered again even if
                    // redeeming fails.
                    clearClipValue(activity)
                    val answer = object : QueryCodeCallback {
                        override fun querySuccess(userdata: String) {
                            activity.runOnUiThread {
                                if (isVipCode) {
                                    App.vipCodeConverted = true
                                    ExchangeCodeDialog(activity, null).show()
                                } else {
                                    // After a coupon the user is offered the buy screen.
                                    PayDialog(activity, object : PayDialog.OkListener {
                                        override fun onOk() {
                                            activity.startActivity(Intent(activity, BuyActivity::class.java))
                                        }
                                    }).show()
                                }
                                callback.Success()
                            }
                        }

                        override fun queryError(error: String, retCode: Int) {
                            activity.runOnUiThread {
                                // These three server codes get a status dialog whose OK clears the
                                // clipboard again; any other error shows only a toast.
                                if (retCode == 2401 || retCode == 2402 || retCode == 2404) {
                                    CodeStatusDialog(activity, retCode, type, object : CodeStatusDialog.OnOkListener {
                                        override fun onOk() {
                                            clearClipValue(activity)
                                        }
                                    }).show()
                                } else {
                                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                                }
                                callback.Error(error, retCode)
                            }
                        }
                    }
                    // Empty when no user info has loaded; the request then sends an empty userId,
                    // which replaces the one from auth().
                    val userId = App.userInfo.data?.userId ?: ""
                    if (isVipCode) convertVIP(activity, text, userId, answer)
                    else convertCoupon(activity, text, userId, answer)
                }
            }).show()
        }
    }

    /** Empties the clipboard and App.token. */
    fun clearClipValue(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        clipboard?.setPrimaryClip(ClipData.newPlainText("", ""))
        App.token = ""
    }

    fun queryWXQRcode(callback: QueryCallback) {
        // Sent without userId or token; the caller parses the JSON as ApplicationQRcodeEntity.
        Backend.get("wx/qrcode", object : Backend.Callback {
            override fun success(json: String) {
                callback.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                callback.queryError(msg)
            }
        })
    }

    /** Asks the backend to send an SMS code to phone. */
    fun sendSmsCode(phone: String, callback: QueryCallback) {
        Backend.post("sms/send", mapOf("phone" to phone), object : Backend.Callback {
            override fun success(json: String) {
                callback.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                callback.queryError(msg)
            }
        })
    }

    /** On success the user info is loaded too; querySuccess gets the user info JSON. */
    fun loginWithPhone(phone: String, smsCode: String, callback: QueryCallback) {
        login("login/phone", mapOf("phone" to phone, "smsCode" to smsCode), AccountAuthEnum.PHONE, callback)
    }

    /** code is WeChat's auth answer; on success querySuccess gets the user info JSON. */
    fun loginWithWeChat(authCode: String, callback: QueryCallback) {
        // Kept in App.thirdUserTicket before the request, whether or not the login succeeds.
        App.thirdUserTicket.authCode = authCode
        login("login/wechat", mapOf("authCode" to authCode), AccountAuthEnum.WECHAT, callback)
    }

    private fun login(path: String, params: Map<String, String?>, auth: AccountAuthEnum, callback: QueryCallback) {
        Backend.post(path, params, object : Backend.Callback {
            override fun success(json: String) {
                // The login JSON and auth kind are saved before the user info request, so a failed
                // follow-up still leaves a login that initUserInfo restores.
                App.loginInfo = gson.fromJson(json, LoginEntity::class.java)
                App.isLogin = true
                App.accountAuthState = auth
                // LOGIN at first; storeUserInfo raises it to VIP once the user info arrives.
                loginState = LoginStateEnum.LOGIN
                SpHelper.putString(KEY_LOGIN, json)
                SpHelper.putString(KEY_AUTH, auth.name)
                // The caller's querySuccess therefore gets the user info JSON, and a failure of
                // this request reaches its queryError.
                queryUserInfo(App.appContext, callback)
            }

            override fun error(msg: String, code: Int) {
                callback.queryError(msg)
            }
        })
    }
}
