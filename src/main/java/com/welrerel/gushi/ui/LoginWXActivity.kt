/*
 * Shows the WeChat sign-in screen with three choices: log in through WeChat, skip, or switch to
 * phone sign-in. onCreate builds a LoginPresenterImpl with this activity as its LoginView, starts
 * it, and publishes itself through the companion's instance. The presenter then reports back
 * through LoginSuccess or LoginError. Every way out except the phone option ends in
 * navigateToMain, and each button tap also logs an analytics event.
 */
package com.welrerel.gushi.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R
import com.welrerel.gushi.mvp.contract.LoginPresenter
import com.welrerel.gushi.mvp.contract.LoginView
import com.welrerel.gushi.mvp.presenter.LoginPresenterImpl
import com.welrerel.gushi.ui.main.MainActivity

class LoginWXActivity : BaseActivity(), LoginView {
    private var presenter: LoginPresenter? = null

    companion object {

        /**
         * Static reference read by getInstance(). It is set in onCreate and cleared in onDestroy
         * only while it still points at the screen being destroyed.
         */
        private var instance: LoginWXActivity? = null

        fun getInstance(): LoginWXActivity? {
            return instance
        }

    }

    /**
     * Finishing takes the sign-in screen off the back stack, so leaving MainActivity does not land
     * here again.
     */
    fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }


  /**
   * Both parameters are ignored, so any success goes straight to the main screen.
   */
  override fun  LoginSuccess(from: String, funName : String) {
        navigateToMain()
    }

    override fun LoginError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
    /**
     * Back does not return to the previous screen; it takes the same path as skip.
     */
    override fun onBackPressed() {
       navigateToMain()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A finished screen is not handed out any more.
        if (instance === this) instance = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_wx)

        presenter = LoginPresenterImpl(this, this)

        presenter?.start()
        // getInstance() hands out whichever instance last ran onCreate, until it is destroyed.
        instance = this;

        findViewById<LinearLayout>(R.id.login_wx_layout).setOnClickListener() {

            presenter?.loginWithWeChat();
            UMPostUtils.onEvent(this,"sign_up_wechat_click");

        }
        findViewById<TextView>(R.id.skip_txt).setOnClickListener() {
            navigateToMain();
            UMPostUtils.onEvent(this,"sign_up_skip_click");
        }
        findViewById<TextView>(R.id.phone_txt).setOnClickListener() {
            UMPostUtils.onEvent(this,"sign_up_phone_click");
            val intent = Intent(this, LoginPhoneActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
