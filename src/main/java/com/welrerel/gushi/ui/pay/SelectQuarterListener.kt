/*
 * Handles a tap on the second price option: it marks price_1_layout as selected and the others
 * unselected, writes the second tier's price and productId into the activity, and shows that
 * price. It then turns the coupon button off before setting the shared App.selectedTierName and
 * the validity text.
 */
package com.welrerel.gushi.ui.pay

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.welrerel.gushi.App
import com.welrerel.gushi.R

/**
 * Selects the second tier, data[1]; throws if App.priceInfo.data has fewer than two entries.
 */
internal class SelectQuarterListener(private val activity: BuyActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.findViewById<LinearLayout>(R.id.price_0_layout).setBackgroundResource(R.drawable.price_unselected)
        activity.findViewById<LinearLayout>(R.id.price_1_layout).setBackgroundResource(R.drawable.price_selected)
        activity.findViewById<LinearLayout>(R.id.price_2_layout).setBackgroundResource(R.drawable.price_unselected)
        activity.price = App.priceInfo.data[1].afpPrice
        activity.productId = App.priceInfo.data[1].afpId
        activity.findViewById<TextView>(R.id.price_txt).text = activity.price.toString()
        // The coupon button stays unusable for this tier; selecting the third tier enables it
        // again.
        activity.findViewById<Button>(R.id.btn_get_coupon).isClickable = false
        activity.findViewById<Button>(R.id.btn_get_coupon).setBackgroundResource(R.drawable.coupon_btn_off)

        App.selectedTierName = "季度"
        activity.findViewById<TextView>(R.id.long_txt).text = "有效期90天"
    }

}
