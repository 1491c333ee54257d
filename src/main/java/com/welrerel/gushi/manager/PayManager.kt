/*
 * Fetches price tiers and creates WeChat Pay orders through Backend, handing raw JSON to callers,
 * who parse it as PriceEntity or WxSubmitOrderEntity. Callbacks arrive on Backend's network
 * thread.
 */
package com.welrerel.gushi.manager

import android.content.Context
import com.welrerel.gushi.App
import com.welrerel.gushi.PayType

/**
 * Price tiers and WeChat Pay orders.
 */
class PayManager {
    companion object {
        @JvmField
        val instance = PayManager()
        fun getInstance() = instance
    }

    interface QueryCallback {
        fun querySuccess(json: String)
        fun queryError(msg: String)
    }

    /** A 502 answer or a network failure gives queryError("502"). */
    fun queryPriceList(context: Context, callback: QueryCallback) {
        Backend.get("price/list", object : Backend.Callback {
            override fun success(json: String) {
                callback.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                // Folding both into "502" lets callers show one service-down state; other codes
                // pass the server's msg.
                callback.queryError(if (code == 502 || code == Backend.NETWORK_ERROR) "502" else msg)
            }
        })
    }

    /** Creates an unpaid order; querySuccess gets the WxSubmitOrderEntity JSON. */
    fun payCustomPriceOrder(context: Context, payType: PayType, price: String, productId: String, callback: QueryCallback) {
        // Signed with the stored login; price goes as the caller's string, unchanged, and payType
        // as the constant's name, e.g. WECHAT_PAY.
        val params = mapOf(
            "userId" to App.loginInfo.data?.userId,
            "token" to App.loginInfo.data?.token,
            "payType" to payType.name,
            "price" to price,
            "productId" to productId
        )
        Backend.post("order/create", params, object : Backend.Callback {
            override fun success(json: String) {
                callback.querySuccess(json)
            }

            override fun error(msg: String, code: Int) {
                callback.queryError(msg)
            }
        })
    }
}
