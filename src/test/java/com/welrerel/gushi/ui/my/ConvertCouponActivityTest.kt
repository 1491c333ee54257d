/*
 * Tests the coupon exchange screen: the local length check, the backend's answer messages, the pay
 * dialog on success, and the clear icon and button colour that follow the text. submit() builds a
 * fresh screen, types a code and presses convert. It returns the activity, so later starts and the
 * finishing state can be read from it.
 */
package com.welrerel.gushi.ui.my

import android.view.View
import android.widget.*
import com.welrerel.gushi.*
import com.welrerel.gushi.dialog.*
import com.welrerel.gushi.ui.pay.BuyActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

class ConvertCouponActivityTest : AppTestBase() {

    private fun submit(code: String) = Robolectric.buildActivity(ConvertCouponActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.code_edit).setText(code)
        findViewById<View>(R.id.convert_btn).performClick()
    }

    @Test
    fun couponLeadsToPayDialogThenBuy() {
        loginByPhone("13800002001")
        server.addCoupon("COUPON1", false)
        val a = submit("COUPON1")
        waitFor("pay dialog") { ShadowDialog.getLatestDialog() is PayDialog }
        // A successful exchange sets couponConverted on App.
        assertTrue(App.couponConverted)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pay).performClick()
        // The purchase screen is started for a result, so it is read from the for-result queue;
        // the coupon screen then finishes.
        assertEquals(BuyActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun lengthAndAnswerCodes() {
        loginByPhone("13800002002")
        // A five-character code is refused with a toast straight away, with no wait.
        submit("12345")
        assertEquals("请输入正确的优惠券！", ShadowToast.getTextOfLatestToast())
        submit("NOSUCH")
        waitFor("unknown") { ShadowToast.getTextOfLatestToast() == "兑换码不存在" }
        server.addCoupon("COUPON2", false)
        server.addCoupon("COUPON3", false)
        submit("COUPON2")
        waitFor("pay dialog") { ShadowDialog.getLatestDialog() is PayDialog }
        // A second coupon right after one was used gets the just-used message instead of the pay
        // dialog.
        submit("COUPON3")
        val justUsed = App.appContext.getString(R.string.justUsed)
        waitFor("just used") { ShadowToast.getTextOfLatestToast() == justUsed }
    }

    @Test
    fun clearIconAndButtonFollowText() {
        val a = Robolectric.buildActivity(ConvertCouponActivity::class.java).setup().get()
        val edit = a.findViewById<EditText>(R.id.code_edit)
        val icon = a.findViewById<ImageView>(R.id.img_status)
        // Packs the icon's visibility and the button background's resource id into one string, so
        // each state is a single assertion.
        fun state() = "${icon.visibility == View.VISIBLE} ${shadowOf(a.findViewById<Button>(R.id.convert_btn).background).createdFromResId}"
        edit.setText("ABC")
        // Three characters show the clear icon and a red button. Clearing hides the icon and greys
        // the button. Six characters keep the button red but show no icon.
        assertEquals("true ${R.drawable.shape_btn_red}", state())
        icon.performClick()
        assertEquals("", edit.text.toString())
        assertEquals("false ${R.drawable.shape_btn_grey}", state())
        edit.setText("ABCDEF")
        assertEquals("false ${R.drawable.shape_btn_red}", state())
    }
}
