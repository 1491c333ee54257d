/*
 * Lets the user type a coupon code, redeem it through AccountManager.convertCoupon, and then
 * offers a pay dialog that leads to BuyActivity. A TextWatcher on the code field switches the
 * button between grey and red and shows or hides a clear icon as the length changes. Convert
 * clicks pass through isRapidClick, which keeps lastClickTime between clicks. The success callback
 * sets App.couponConverted, which onActivityResult reads when BUY_REQUESTCODE returns. Each
 * foreground resume posts a ConvertCouponCheckTask on the handler, and onPause removes it.
 */
package com.welrerel.gushi.ui.my

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.dialog.CouponDialog
import com.welrerel.gushi.dialog.PayDialog
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import common.utils.log.Logger

class ConvertCouponActivity : BaseActivity() {
    /**
     * Built with the no-argument constructor while the activity is created, so posted tasks run on
     * that thread's looper; onPause clears every pending one.
     */
    private val handler = Handler()
    private var lastClickTime: Long = 0

    /**
     * 判断是否在1秒内重复点击
     *
     * @return true:是快速点击
     */
    val isRapidClick: Boolean
        get() {
            // Only an accepted click moves lastClickTime, so the window is measured from the last
            // accepted click: clicks at 0, 600 and 1100 ms are accepted, rejected and accepted,
            // since 1100 - 0 is not below 1000.
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                Logger.log("不可连点")
                return true
            }
            lastClickTime = System.currentTimeMillis()
            return false
        }

    /**
     * Any result other than RESULT_OK is ignored; for BUY_REQUESTCODE the CouponDialog appears
     * only while no coupon has been converted, and its OK listener does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            BUY_REQUESTCODE -> if (!App.couponConverted) {
                val couponDialog = CouponDialog(this, object : CouponDialog.OkListener {
                    override fun onOk() {}
                })
                couponDialog.show()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_coupon)
        val convertBtn = findViewById<Button>(R.id.convert_btn)
        // Tapping the status icon empties the field and greys the button; the watcher then sees
        // empty text and hides the icon.
        findViewById<ImageView>(R.id.img_status).setOnClickListener {
            val codeEdit = findViewById<EditText>(R.id.code_edit)
            codeEdit.text.clear()
            convertBtn.setBackgroundResource(R.drawable.shape_btn_grey)
        }
        findViewById<TextView>(R.id.help_txt).setOnClickListener {
            startActivity(Intent(this@ConvertCouponActivity, CouponHelpActivity::class.java))
        }
        findViewById<EditText>(R.id.code_edit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Lengths here count the raw text, spaces included: six or more hides the icon and
                // drops its click listener, one to five shows it as a clear icon, and zero greys
                // the button.
                if (s.length >= 6) {
                    findViewById<ImageView>(R.id.img_status).visibility = View.GONE
                    convertBtn.setBackgroundResource(R.drawable.shape_btn_red)
                    findViewById<ImageView>(R.id.img_status).setOnClickListener(null)
                } else if (s.isNotEmpty()) {
                    findViewById<ImageView>(R.id.img_status).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.img_status)
                        .setImageResource(R.drawable.icon_clear)
                    convertBtn.setBackgroundResource(R.drawable.shape_btn_red)
                } else if (s.isEmpty()) {
                    convertBtn.setBackgroundResource(R.drawable.shape_btn_grey)
                    findViewById<ImageView>(R.id.img_status).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.img_status).visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<ImageView>(R.id.back_img).setOnClickListener { finish() }
        convertBtn.setOnClickListener {
            if (isRapidClick) {
                return@setOnClickListener
            }
            val content = findViewById<EditText>(R.id.code_edit).text
                .toString()
            val code = content.trim()
            // This check uses the trimmed text, unlike the watcher, so " abc " (5 raw characters,
            // 3 trimmed) turns the button red yet gets the toast, and an all-space entry trims to
            // empty and does nothing.
            if (code.length >= 6) {
                // clearClipValue runs before the request is sent, whatever the outcome of the
                // conversion.
                AccountManager.instance.clearClipValue(this@ConvertCouponActivity)
                AccountManager.instance
                    .convertCoupon(
                        this@ConvertCouponActivity, code,
                        App.userInfo.data.userId,
                        object : AccountManager.QueryCodeCallback {
                            override fun queryError(msg: String, cause: Int) {
                                // Cause 502 shows the fixed justUsed string; any other cause shows
                                // the message passed in. Both toasts go through runOnUiThread so
                                // they are shown on the main thread.
                                if (cause == 502) {
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@ConvertCouponActivity,
                                            R.string.justUsed, Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@ConvertCouponActivity, msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            override fun querySuccess(json: String) {
                                UMPostUtils.onEvent(this@ConvertCouponActivity, "discount_exchange_manual")
                                // Set before the dialog opens, so onActivityResult skips the
                                // CouponDialog when BuyActivity returns.
                                App.couponConverted = true
                                runOnUiThread {
                                    val payDialog = PayDialog(
                                        this@ConvertCouponActivity,
                                        object : PayDialog.OkListener {
                                            override fun onOk() {
                                                startActivityForResult(
                                                    Intent(
                                                        this@ConvertCouponActivity,
                                                        BuyActivity::class.java
                                                    ),
                                                    BUY_REQUESTCODE
                                                )
                                                finish()
                                            }
                                        }
                                    )
                                    payDialog.show()
                                }
                            }
                        }
                    )
            } else if (code.length > 0) {
                Toast.makeText(
                    this@ConvertCouponActivity, "请输入正确的优惠券！",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The check is posted 500 ms after resume and only while App.isAppForeground is set;
        // otherwise nothing is scheduled for this resume.
        if (App.isAppForeground) {
            handler.postDelayed(ConvertCouponCheckTask(this), 500)
        }
    }

    override fun onPause() {
        super.onPause()
        // A check not yet run is dropped; the next resume posts it again.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Request code passed to startActivityForResult for BuyActivity and matched in
         * onActivityResult.
         */
        const val BUY_REQUESTCODE = 1001
    }
}
