/*
 * Lets the user redeem a VIP exchange code. A TextWatcher on code_edit switches the clear icon and
 * the convert button's background as the text length changes. The button, throttled by
 * isRapidClick, sends a trimmed code of nine or more characters to AccountManager.convertVIP. On
 * success the returned JSON is parsed, and App.userInfo is updated only when the new validity time
 * is later; ExchangeSuccessDialog then closes the screen, while errors become a toast or
 * VipCodeDialog. Each foreground resume posts ConvertVipCodeCheckTask after 500 ms, and onPause
 * removes it.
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
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.UserInfoEntity
import com.welrerel.gushi.dialog.ExchangeSuccessDialog
import com.welrerel.gushi.dialog.VipCodeDialog
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import common.utils.log.Logger

class ConvertVipActivity : BaseActivity() {
    /**
     * Time of the last accepted click in milliseconds; rejected clicks leave it unchanged.
     */
    private var lastClickTime: Long = 0
    private val handler = Handler()
    /**
     * Returns true when less than a second has passed since the last accepted click. Example: a
     * click accepted at 5000 means a click at 5600 is rejected, and a click at 6100 passes,
     * because the window is measured from 5000, not 5600.
     */
    fun isRapidClick(): Boolean {
        val curClickTime = System.currentTimeMillis()
        if (curClickTime - lastClickTime < 1000) {
            Logger.log("不可连点")
            return true
        }
        lastClickTime = curClickTime
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_vip)
        // Clearing the text makes the watcher hide this icon; the button background is reset here
        // as well.
        findViewById<ImageView>(R.id.img_status).setOnClickListener {
            val codeEdit: EditText = findViewById<EditText>(R.id.code_edit)
            codeEdit.text.clear()
            findViewById<Button>(R.id.convert_btn).setBackgroundResource(R.drawable.un_convert)
        }
        findViewById<TextView>(R.id.help_txt).setOnClickListener {
            startActivity(Intent(this@ConvertVipActivity, VipHelpActivity::class.java))
        }
        findViewById<EditText>(R.id.code_edit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Counts the raw, untrimmed length: nine or more characters hide the clear icon
                // and remove its click listener.
                if (s!!.length >= 9) {
                    findViewById<ImageView>(R.id.img_status).visibility =
                        View.GONE
                    findViewById<Button>(R.id.convert_btn).setBackgroundResource(R.drawable.convert_btn_selecotr)
                    findViewById<ImageView>(R.id.img_status).setOnClickListener(null)
                } else if (s.isNotEmpty()) {
                    //show status icon
                    findViewById<ImageView>(R.id.img_status).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.img_status).setImageResource(R.drawable.clear_icon)
                    findViewById<Button>(R.id.convert_btn).setBackgroundResource(R.drawable.convert_btn_selecotr)
                } else if (s.length == 0) {
                    findViewById<Button>(R.id.convert_btn).setBackgroundResource(R.drawable.un_convert)
                    findViewById<ImageView>(R.id.img_status).visibility =
                        View.GONE
                } else {
                    findViewById<ImageView>(R.id.img_status).visibility =
                        View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })
        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            finish()
        }
        // Checks the throttle first, then logs the analytics event, then validates and submits the
        // code.
        findViewById<Button>(R.id.convert_btn).setOnClickListener {
            if (isRapidClick()) {
                return@setOnClickListener
            }
            UMPostUtils.onEvent(this@ConvertVipActivity, "vip_exchange_pop_exchange_click")
            val codeEdit: EditText = findViewById<EditText>(R.id.code_edit)
            val editContent : String = codeEdit.text.toString()
            val code : String = editContent.trim()
            // The watcher counts untrimmed text but this check trims it, so '  12345678' (ten
            // characters, eight after trimming) shows the active button yet only produces the
            // toast below.
            if (code.length >= 9) {
                // clearClipValue runs before the request for every code submitted here, whatever
                // the outcome.
                AccountManager.getInstance().clearClipValue(this@ConvertVipActivity)
                AccountManager.getInstance().convertVIP(this@ConvertVipActivity, code, App.userInfo.data.userId,
                    object : AccountManager.QueryCodeCallback{
                        override fun querySuccess(userdata: String) {
                            // gson is the property declared below onCreate; it is initialized at
                            // construction, so it is ready when this callback runs.
                            val userInfoEntity = gson.fromJson(userdata, UserInfoEntity::class.java)
                            // Only a strictly later validity time counts as success; an equal or
                            // earlier time, or a parse with no data, shows nothing and leaves the
                            // screen open.
                            if (userInfoEntity != null && userInfoEntity.data != null && userInfoEntity.data.userValidityTime > App.userInfo.data.userValidityTime) {
                                App.vipCodeConverted = true
                                App.userInfo.data.userValidityTime = userInfoEntity.data.userValidityTime
                                val map: HashMap<String, String> = HashMap()
                                map["type"] = "manual"
                                UMPostUtils.onEventMap(this@ConvertVipActivity, "vip_exchange_succeed", map)
                                // Dialog work is wrapped in runOnUiThread so it runs on the main
                                // thread, whichever thread delivers the callback.
                                runOnUiThread {
                                    val dialog = ExchangeSuccessDialog(this@ConvertVipActivity, object : ExchangeSuccessDialog.OnOkListener{
                                        override fun onOk() {
                                            finish()
                                        }
                                    })
                                    dialog.show()
                                }
                            }
                        }

                        override fun queryError(error: String, retCode: Int) {
                            // retCode 502 shows the code_error string, 2402 shows VipCodeDialog,
                            // whose close finishes the screen, and any other code shows the error
                            // text passed in.
                            if(retCode == 502) {
                                runOnUiThread {
                                    Toast.makeText(this@ConvertVipActivity, R.string.code_error, Toast.LENGTH_SHORT).show()
                                }
                            } else if(retCode == 2402) {
                                runOnUiThread {
                                    val codeDialog = VipCodeDialog(this@ConvertVipActivity, object : VipCodeDialog.Callback2{
                                        override fun onClose() {
                                            finish()
                                        }
                                    })
                                    codeDialog.show()
                                }
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this@ConvertVipActivity, error, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }

                    })
            } else if (code.length > 0) {
                // Shown for one to eight characters after trimming; text that is empty after
                // trimming does nothing.
                Toast.makeText(this@ConvertVipActivity, "请输入正确的兑换码！", Toast.LENGTH_SHORT).show()
            }
        }
    }
    val gson: Gson = Gson()
    override fun onResume() {
        super.onResume()
        // The check is posted only while App.isAppForeground is set.
        if(App.isAppForeground) {
            handler.postDelayed(ConvertVipCodeCheckTask(this), 500)
        }
    }

    override fun onPause() {
        super.onPause()
        // A check not yet run is dropped; the next resume posts it again.
        handler.removeCallbacksAndMessages(null)
    }
}
