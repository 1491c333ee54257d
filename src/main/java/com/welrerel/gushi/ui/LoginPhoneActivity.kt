/*
 * Phone login screen: one button asks for an SMS code, the other logs in with phone and code
 * through AccountManager. Results arrive off the main thread, so each callback goes back with
 * runOnUiThread before touching views. On success it opens MakeUserInfoActivity with the start
 * page and phone, then closes itself.
 */
package com.welrerel.gushi.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.Setting.MakeUserInfoActivity

/**
 * 手机号登录：获取短信验证码，验证后登录并进入资料完善页
 */
class LoginPhoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_phone)
        findViewById<ImageView>(R.id.back_img).setOnClickListener { finish() }

        findViewById<Button>(R.id.get_code_btn).setOnClickListener {
            // The phone text is not checked here; an empty number goes to the server, and its
            // error message is toasted.
            AccountManager.getInstance().sendSmsCode(phone(), object : AccountManager.QueryCallback {
                override fun querySuccess(json: String) {
                    runOnUiThread { Toast.makeText(this@LoginPhoneActivity, "验证码已发送", Toast.LENGTH_SHORT).show() }
                }

                override fun queryError(msg: String) {
                    runOnUiThread { Toast.makeText(this@LoginPhoneActivity, msg, Toast.LENGTH_SHORT).show() }
                }
            })
        }

        findViewById<Button>(R.id.login_btn).setOnClickListener {
            val phone = phone()
            val code = findViewById<EditText>(R.id.sms_code_edit).text.toString().trim()
            AccountManager.getInstance().loginWithPhone(phone, code, object : AccountManager.QueryCallback {
                // Reached only after both the login and the user info request succeed.
                override fun querySuccess(json: String) {
                    runOnUiThread {
                        val intent = Intent(this@LoginPhoneActivity, MakeUserInfoActivity::class.java)
                        // Passes App.startPage as from, and the phone as typed at tap time.
                        intent.putExtra("from", App.startPage)
                        intent.putExtra("phone", phone)
                        startActivity(intent)
                        finish()
                    }
                }

                override fun queryError(msg: String) {
                    runOnUiThread { Toast.makeText(this@LoginPhoneActivity, msg, Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    /**
     * Read fresh on each tap and trimmed.
     */
    private fun phone(): String = findViewById<EditText>(R.id.phone_edit).text.toString().trim()
}
