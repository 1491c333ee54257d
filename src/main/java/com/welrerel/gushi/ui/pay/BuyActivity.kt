/*
 * Runs the purchase page. On creation it checks the login, registers with the WeChat SDK, fetches
 * the price list and fills in up to three price tiers, then wires the buttons. Tapping pay runs
 * startPurchase. It drops repeat taps, requires WeChat and a login, and submits an order through
 * PayManager with the price and productId that loadPriceList took from the third tier. A
 * successful order reply is turned into a PayReq by payWithOrder and sent through wxApi, so
 * initWxApi must run before any payment. App.priceInfo and App.couponConverted are shared app-wide
 * and decide what is shown and charged.
 */
package com.welrerel.gushi.ui.pay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.PayType
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.PriceEntity
import com.welrerel.gushi.bean.WxSubmitOrderEntity
import com.welrerel.gushi.utils.SpHelper
import com.welrerel.gushi.utils.WeChatUtils
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.PayManager
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.my.ConvertCouponActivity
import com.welrerel.gushi.ui.my.CouponHelpActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import common.utils.log.Logger

class BuyActivity : BaseActivity() {

    /**
     * One parser serves both the price-list reply and the order reply.
     */
    val gson = Gson()
    private var wxApi: IWXAPI? = null
    private val handler = MessageHandler()

    /**
     * Only the value 1 submits a WeChat order, and nothing in this class assigns it.
     */
    private var payType = 1
    /**
     * productId and price keep their starting values until a price list with at least three
     * entries arrives, and startPurchase submits whatever they hold.
     */
    var productId = ""
    var price = 0.0

    /**
     * Whole seconds since the epoch of the last accepted pay tap, truncated to Int.
     */
    private var lastClickSeconds = 0

    /**
     * The callback parses off the UI thread and touches views only inside runOnUiThread. long_txt
     * is overwritten per tier, so it ends on the highest tier shown: with two entries it reads the
     * 90-day text, with three the permanent one.
     */
    fun loadPriceList() {
        PayManager.getInstance().queryPriceList(this, object : PayManager.QueryCallback {
            override fun querySuccess(json: String) {
                val priceInfo = gson.fromJson(json, PriceEntity::class.java)
                // A null reply or null data leaves App.priceInfo and the views as they were.
                if (priceInfo == null || priceInfo.data == null) return
                App.priceInfo = priceInfo
                runOnUiThread {
                    findViewById<TextView>(R.id.price_0_txt).text = "￥${App.priceInfo.data[0].afpPrice}"
                    findViewById<TextView>(R.id.price_0_name).text = App.priceInfo.data[0].afpTitle
                    findViewById<TextView>(R.id.long_txt).text = "有效期31天"
                    if (App.priceInfo.data.size > 1) {
                        findViewById<LinearLayout>(R.id.price_1_layout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.price_1_txt).text = "￥${App.priceInfo.data[1].afpPrice}"
                        findViewById<TextView>(R.id.price_1_name).text = App.priceInfo.data[1].afpTitle
                        findViewById<TextView>(R.id.long_txt).text = "有效期90天"
                    } else {
                        findViewById<LinearLayout>(R.id.price_1_layout).visibility = View.GONE
                    }
                    if (App.priceInfo.data.size > 2) {
                        findViewById<LinearLayout>(R.id.price_2_layout).visibility = View.VISIBLE
                        // Once a coupon is converted, the third tier shows and charges 9.9
                        // whatever the server price is, because price is what startPurchase sends.
                        if (App.couponConverted) {
                            price = 9.9
                            findViewById<TextView>(R.id.price_2_txt).text = "￥9.9"
                        } else {
                            price = App.priceInfo.data[2].afpPrice
                            findViewById<TextView>(R.id.price_2_txt).text = "￥${App.priceInfo.data[2].afpPrice}"
                        }
                        findViewById<TextView>(R.id.price_2_name).text = App.priceInfo.data[2].afpTitle
                        // Only the third tier sets productId and price_txt, while the first two
                        // tiers are display only.
                        productId = App.priceInfo.data[2].afpId
                        findViewById<TextView>(R.id.price_txt).text = price.toString()
                        findViewById<TextView>(R.id.long_txt).text = "有效期永久"
                    } else {
                        findViewById<LinearLayout>(R.id.price_2_layout).visibility = View.GONE
                    }
                }
            }

            override fun queryError(msg: String) {
                // Only the exact message "502" produces a toast. Every other error is ignored.
                if (msg == "502") {
                    runOnUiThread { Toast.makeText(this@BuyActivity, R.string.server_error, Toast.LENGTH_LONG).show() }
                }
            }
        })
    }

    /**
     * handleMessage does nothing, so the handler is used only to post the delayed dialog runnable.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {}
    }

    fun startPurchase() {
        // Example: last accepted tap at 1000 s and now 1001 s gives a difference of 1, which is
        // under 2, so the tap is ignored.
        if (System.currentTimeMillis() / 1000 - lastClickSeconds < 2) {
            Logger.d("太频繁点击")
            return
        }

        if (!WeChatUtils.isWeChatInstalled(this))
        {
            Toast.makeText(this, "手机中未安装微信，请先安装微信客户端", Toast.LENGTH_LONG).show()
            return
        }

        UMPostUtils.onEvent(this, "perchase_click")
        // The time is recorded before the login check, so a tap that redirects to login still
        // starts the two-second window.
        lastClickSeconds = (System.currentTimeMillis() / 1000).toInt()
        if (AccountManager.getInstance().loginState == AccountManager.LoginStateEnum.NOLOGIN) {
            goToLogin()
            return
        }
        // Guards the case where no price list has loaded yet.
        if (App.priceInfo.data == null || App.priceInfo.data.size <= 0) {
            return
        }

        if (payType == 1) {
            PayManager.getInstance()
                    .payCustomPriceOrder(this, PayType.WECHAT_PAY, price.toString(), productId, object : PayManager.QueryCallback {
                        override fun querySuccess(json: String) {
                            val submitOrderBean = gson.fromJson(json, WxSubmitOrderEntity::class.java)
                            if (submitOrderBean != null) {
                                if (submitOrderBean.data != null) {
                                    // The token is set as soon as the order reply carries data,
                                    // before WeChat reports any payment result.
                                    App.appToken = "vip"
                                    payWithOrder(submitOrderBean)
                                }
                            }
                            Logger.d("submitOrder:$json")
                        }

                        override fun queryError(msg: String) {}
                    })
        }

    }

    /**
     * Logs the source as the pay page and sets App.startPage. It then finishes this page, so the
     * page is not left on the back stack behind the login screen.
     */
    fun goToLogin() {
        Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show()
        val params = HashMap<String, String>()
        params["from"] = "支付页"
        UMPostUtils.onEventMap(this, "sign_up_page_show", params)
        val toLogin = Intent(this, LoginWXActivity::class.java)
        toLogin.putExtra("from", "pay")
        App.startPage = "pay"
        startActivity(toLogin)
        finish()
    }


    /**
     * The popup event is logged only for a logged-in user whose vip code has not been converted.
     */
    fun checkLoginState()
    {
        if (AccountManager.getInstance().loginState == AccountManager.LoginStateEnum.NOLOGIN) {
            goToLogin()
        }else
        {
            if (!App.vipCodeConverted) {
                UMPostUtils.onEvent(this, "perchase_new_pop_show")
            }
        }
    }

    /**
     * Both back paths, the system back and back_img, return RESULT_OK.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buyqiyan)
        // If this calls goToLogin, finish() only requests closing, and the rest of onCreate still
        // runs.
        checkLoginState()
        initWxApi(this)
        // Adds the underline to price_0_txt's paint flags rather than to the coupon button's own
        // flags.
        findViewById<TextView>(R.id.btn_covert_coupon).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG or findViewById<TextView>(R.id.price_0_txt).paintFlags)
        if ("banner" == intent.getStringExtra("from")) {
            UMPostUtils.onEvent(this, "banner_purchase_all_entrance_click")
        }
        loadPriceList()
        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<Button>(R.id.pay_btn).setOnClickListener {
            startPurchase()
        }
        findViewById<Button>(R.id.btn_get_coupon).setOnClickListener{
            UMPostUtils.onEvent(this, "purchase_all_discount_click")
            startActivity(Intent(this, CouponHelpActivity::class.java))
        }
        findViewById<TextView>(R.id.btn_covert_coupon).setOnClickListener{
            UMPostUtils.onEvent(this, "purchase_all_discount_exchange_click")
            startActivity(Intent(this, ConvertCouponActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.price_0_layout).setOnClickListener(SelectMonthListener(this))
        findViewById<LinearLayout>(R.id.price_1_layout).setOnClickListener(SelectQuarterListener(this))
        findViewById<LinearLayout>(R.id.price_2_layout).setOnClickListener(SelectForeverListener(this))
        // The coupon and vip-conversion entries are hidden once a coupon has been converted.
        if (App.couponConverted)
        {
            findViewById<View>(R.id.coupon_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.convert_vip_layout).visibility = View.GONE
        }else {
            findViewById<View>(R.id.coupon_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.convert_vip_layout).visibility = View.VISIBLE
        }

        // The dialog is shown 500 ms later, only while App.pendingRefresh is set and the stored
        // preference is still false.
        if (App.pendingRefresh && !SpHelper.getBoolean("alloned_nobuy_noalert", false))
        {
            handler.postDelayed(ShowDialogRunnable(this), 500)
        }
    }

    /**
     * Re-fetching the prices lets a changed App.couponConverted switch the third tier between its
     * server price and 9.9.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        loadPriceList()
    }

    /**
     * Copies the order fields into a PayReq. The timestamp comes from the outer entity, not from
     * data. wxApi!! throws if initWxApi has not run.
     */
    fun payWithOrder(submitOrderBean: WxSubmitOrderEntity) {
        val request = PayReq()
        request.appId = submitOrderBean.data.appid
        request.nonceStr = submitOrderBean.data.noncestr
        request.partnerId = submitOrderBean.data.partnerid
        request.prepayId = submitOrderBean.data.prepayid
        // Fixed package value used by WeChat app-pay requests.
        request.packageValue = "Sign=WXPay"
        request.timeStamp = submitOrderBean.timeStamp.toString()
        request.sign = submitOrderBean.data.sign
        wxApi!!.sendReq(request)
    }

    /**
     * Creates the API object and registers the same app id with it.
     */
    fun initWxApi(context: Context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        if (wxApi != null) {
            wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
        }
    }
}
