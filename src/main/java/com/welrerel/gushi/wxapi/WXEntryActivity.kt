package com.welrerel.gushi.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welrerel.gushi.App
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.LoginWXActivity

/**
 * 接收微信授权结果，用授权码登录后交给登录页
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            AccountManager.getInstance().loginWithWeChat(resp.code, object : AccountManager.QueryCallback {
                override fun querySuccess(json: String) {
                    runOnUiThread { LoginWXActivity.getInstance()?.LoginSuccess(App.startPage, "loginWithWeChat") }
                }

                override fun queryError(msg: String) {
                    runOnUiThread { LoginWXActivity.getInstance()?.LoginError(msg) }
                }
            })
        }
        finish()
    }
}
