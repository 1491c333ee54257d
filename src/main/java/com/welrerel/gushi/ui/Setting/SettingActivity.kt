/*
 * Shows the logged-in user's nickname and sex, opens the screens that edit them, and handles
 * logout and account deletion. loadUserInfo copies values from App.userInfo into two fields, and
 * refreshViews writes them to the views and binds the click listeners. Both run in onCreate and
 * again in onResume, so edits made in SetNickNameActivity or SetSexActivity appear on return.
 * Logout and a successful deletion both relaunch MainActivity in a cleared task. The delete button
 * is made unclickable while its confirm dialog or request is pending, and is made clickable again
 * on the cancel, close, success and error paths.
 */
package com.welrerel.gushi.ui.Setting

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.ui.main.MainActivity

class SettingActivity : BaseActivity() {

    private var nickname: String = ""
    /**
     * Holds the numeric userSex code; refreshViews turns it into text.
     */
    private var sex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_setting)

        loadUserInfo()
        refreshViews()
    }

    /**
     * onResume also follows onCreate, so on first launch the load and refresh run twice in a row,
     * each pass overwriting the same fields.
     */
    override fun onResume() {
        super.onResume()
        loadUserInfo()
        refreshViews()
    }

    private fun loadUserInfo() {
        // Fields change only when isLogin is set and data exists. Otherwise the previous
        // values stay: an empty name and code 0 on first load.
        if (App.isLogin && App.userInfo != null) {
            if (App.userInfo.data != null) {
                nickname = App.userInfo.data.userNickName
                sex = App.userInfo.data.userSex
            }
        }
    }

    private fun refreshViews() {
        findViewById<TextView>(R.id.nickname_txt).text = nickname

        // Uses the same mapping as SetSexActivity, so 0 and 2 give "女" and 1 gives "男". An unknown
        // code shows empty text.
        findViewById<TextView>(R.id.sex_txt).text = when (sex) {
            0 -> "女"
            1 -> "男"
            2 -> "女"
            else -> ""
        }

        // setOnClickListener replaces any earlier listener, so rebinding on each refresh does not
        // stack handlers.
        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.nickname_layout).setOnClickListener {
            startActivity(Intent(this@SettingActivity, SetNickNameActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.sex_layout).setOnClickListener {
            startActivity(Intent(this@SettingActivity, SetSexActivity::class.java))
        }

        findViewById<Button>(R.id.quit_btn).setOnClickListener {
            AccountManager.getInstance().quitLogin()

            val intent = Intent(this@SettingActivity, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back cannot
            // return to this screen after logout.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
        findViewById<Button>(R.id.deluser_btn).setOnClickListener {
            UMPostUtils.onEvent(this@SettingActivity, "delete_account_click")
            if (App.userInfo != null && App.userInfo.data != null) {
                // Blocks a second tap from opening another dialog. If user data is missing,
                // nothing happens and the button stays clickable.
                findViewById<Button>(R.id.deluser_btn).isClickable = false
                showDeleteDialog(App.userInfo.data.userId)
            }
        }
    }

    private fun showDeleteDialog(userid: String) {
        val mDialogView = View.inflate(this, R.layout.dialog_delete_account, null)
        val closeBtn = mDialogView.findViewById<ImageView>(R.id.close_img)
        val okBtn = mDialogView.findViewById<Button>(R.id.sure_btn)
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle).setView(mDialogView)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // The back key cancels it; the button is free again at once.
        dialog.setOnCancelListener { findViewById<Button>(R.id.deluser_btn).isClickable = true }

        closeBtn.setOnClickListener {
            dialog.dismiss()
            // The button becomes clickable again 500 ms after closing, so a tap within that window
            // is ignored.
            Handler().postDelayed({
                findViewById<Button>(R.id.deluser_btn).isClickable = true
            }, 500)
        }

        okBtn.setOnClickListener {
            dialog.dismiss()
            UMPostUtils.onEvent(this@SettingActivity, "sure_delete")
            // Sends the userId that was captured when the dialog opened.
            AccountManager.getInstance().delUser(userid, object : AccountManager.ExcuteCallback {
                override fun success(json: String) {
                    runOnUiThread {
                        // Waits 1000 ms before re-enabling the button, showing the toast and
                        // restarting MainActivity in a cleared task.
                        Handler().postDelayed({
                            findViewById<Button>(R.id.deluser_btn).isClickable = true
                            Toast.makeText(this@SettingActivity, "用户已注销", Toast.LENGTH_LONG).show()

                            val intent = Intent(this@SettingActivity, MainActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            finish()
                        }, 1000)
                    }
                }

                override fun error(msg: String) {
                    runOnUiThread {
                        // The literal "502" is shown as the server_error string resource. Any
                        // other message is shown verbatim.
                        if (msg == "502") {
                            Toast.makeText(this@SettingActivity, R.string.server_error, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@SettingActivity, msg, Toast.LENGTH_LONG).show()
                        }
                        Handler().postDelayed({
                            findViewById<Button>(R.id.deluser_btn).isClickable = true
                        }, 1000)
                    }
                }

            })
        }

        val dialogWindow = dialog.window
        // The window is sized to wrap its content and centred before the dialog is shown.
        val lp = dialogWindow!!.attributes
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialogWindow.attributes = lp

        // Shows the dialog only if it is not already visible.
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

}
