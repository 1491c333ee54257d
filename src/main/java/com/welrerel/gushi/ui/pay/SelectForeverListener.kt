/*
 * Handles a tap on the third price option. It highlights price_2_layout and clears the other two,
 * then copies the third entry of App.priceInfo.data into the activity's price and productId. It
 * also updates the price, coupon button and validity texts.
 */
package com.welrerel.gushi.ui.pay

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.welrerel.gushi.App
import com.welrerel.gushi.R

internal class SelectForeverListener(private val activity: BuyActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.findViewById<LinearLayout>(R.id.price_0_layout).setBackgroundResource(R.drawable.price_unselected)
        activity.findViewById<LinearLayout>(R.id.price_1_layout).setBackgroundResource(R.drawable.price_unselected)
        activity.findViewById<LinearLayout>(R.id.price_2_layout).setBackgroundResource(R.drawable.price_selected)
        // Throws if App.priceInfo.data has fewer than three entries.
        activity.price = App.priceInfo.data[2].afpPrice
        activity.productId = App.priceInfo.data[2].afpId
        // With App.couponConverted set, the shown price becomes 9.9, while productId still comes
        // from data[2].
        if (App.couponConverted) {
            activity.price = 9.9
        }
        activity.findViewById<TextView>(R.id.price_txt).text = activity.price.toString()
        // Only this tier enables the coupon button; the month and quarter listeners disable it.
        activity.findViewById<Button>(R.id.btn_get_coupon)
            .setBackgroundResource(R.drawable.coupon_btn_on)
        activity.findViewById<Button>(R.id.btn_get_coupon).isClickable = true
        App.selectedTierName = "永久"
        activity.findViewById<TextView>(R.id.long_txt).text = "有效期永久"
    }
}
