/*
 * Lets the user pick one of two sex values and sends the choice to AccountManager.updateUserInfo
 * together with the current nickname. The `sex` string is the shared state. It is seeded from
 * App.userInfo, changed by taps on the two rows, and read when OK is pressed. At any moment only
 * one of the two marker buttons is visible, showing the current choice.
 */
package com.welrerel.gushi.ui.Setting

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity

class SetSexActivity : BaseActivity() {

    /**
     * Holds the literal string that is sent, not a numeric code. It stays "男" when there is no
     * user data or the stored code is unrecognised.
     */
    var sex = "男"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setsex)

        // Code 1 gives "男", while codes 0 and 2 both give "女". Any other value keeps the default.
        sex = if (App.userInfo.data != null) {
            when (App.userInfo.data.userSex) {
                0 -> "女"
                1 -> "男"
                2 -> "女"
                else -> sex
            }
        } else {
            sex
        }

        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.ok_btn).setOnClickListener {
            AccountManager.getInstance().updateUserInfo(App.userInfo.data.userNickName, sex,
                    this@SetSexActivity, object : AccountManager.QueryCallback {
                // Closing returns to the launching screen. SettingActivity, for example, reloads
                // user info in onResume.
                override fun querySuccess(json: String) {
                    // 更新成功后关闭当前页面
                    finish()
                }

                override fun queryError(msg: String) {
                    // runOnUiThread makes the toast show on the main thread, whichever thread
                    // delivers the callback.
                    runOnUiThread { Toast.makeText(this@SetSexActivity, msg, Toast.LENGTH_LONG).show() }
                }
            })
        }

        // This must run after `sex` is derived, or the marker would reflect the default rather
        // than the stored value.
        if (sex == "男") {
            findViewById<Button>(R.id.boy_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.girl_btn).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.girl_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.boy_btn).visibility = View.GONE
        }

        findViewById<RelativeLayout>(R.id.boy_layout).setOnClickListener {
            sex = "男"
            findViewById<Button>(R.id.boy_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.girl_btn).visibility = View.GONE
        }

        findViewById<RelativeLayout>(R.id.girl_layout).setOnClickListener {
            sex = "女"
            findViewById<Button>(R.id.girl_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.boy_btn).visibility = View.GONE
        }
    }
}
