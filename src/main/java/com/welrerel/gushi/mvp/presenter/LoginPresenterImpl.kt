/*
 * Registers the app with the WeChat SDK in start, then sends an auth request with userinfo scope;
 * a missing WeChat app is reported through the view instead.
 */
package com.welrerel.gushi.mvp.presenter

import android.app.Activity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welrerel.gushi.mvp.contract.LoginPresenter
import com.welrerel.gushi.mvp.contract.LoginView

/**
 * Sends WeChat's auth request; WeChat's answer arrives in wxapi.WXEntryActivity.
 */
class LoginPresenterImpl(private val activity: Activity, private val view: LoginView) : LoginPresenter {
    private var api: IWXAPI? = null

    override fun start() {
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true)
        api?.registerApp(APP_ID)
    }

    override fun loginWithWeChat() {
        // Also true when start has not run, since api is then null; the user then sees the
        // not-installed message.
        if (api?.isWXAppInstalled != true) {
            view.LoginError("手机中未安装微信，请先安装微信客户端")
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "gushi_login"
        api?.sendReq(req)
    }

    companion object {
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
