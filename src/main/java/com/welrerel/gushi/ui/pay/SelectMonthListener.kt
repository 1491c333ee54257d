/*
 * Handles a tap on the first price option: it highlights price_0_layout, clears the other two, and
 * takes price and productId from the first entry of App.priceInfo.data.
 */
package com.welrerel.gushi.ui.pay

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.welrerel.gushi.App
import com.welrerel.gushi.R

internal class SelectMonthListener(private val activity: BuyActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.findViewById<LinearLayout>(R.id.price_0_layout).setBackgroundResource(R.drawable.price_selected)
        activity.findViewById<LinearLayout>(R.id.price_1_layout).setBackgroundResource(R.drawable.price_unselected)
        activity.findViewById<LinearLayout>(R.id.price_2_layout).setBackgroundResource(R.drawable.price_unselected)
        // Throws if App.priceInfo.data is empty; App.couponConverted is not checked here, so the
        // raw tier price is shown.
        activity.price = App.priceInfo.data[0].afpPrice
        activity.productId = App.priceInfo.data[0].afpId
        activity.findViewById<TextView>(R.id.price_txt).text = activity.price.toString()
        // Disables and greys out the coupon button that the third tier enables.
        activity.findViewById<Button>(R.id.btn_get_coupon).isClickable = false
        activity.findViewById<Button>(R.id.btn_get_coupon)
            .setBackgroundResource(R.drawable.coupon_btn_off)
        App.selectedTierName = "月度"
        activity.findViewById<TextView>(R.id.long_txt).text = "有效期31天"
    }
}
