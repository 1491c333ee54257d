/*
 * Lets a signed-in user edit their nickname. The field is filled from App.userInfo with the cursor
 * at its end. Confirm runs the same punctuation and emoji checks as the sign-up screen, then sends
 * the name through AccountManager.updateUserInfo with an empty sex. The screen closes only when
 * the callback reports success.
 */
package com.welrerel.gushi.ui.Setting

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.utils.WeChatUtils
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import java.util.regex.Pattern

class SetNickNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_nickname)

        findViewById<EditText>(R.id.nickname_txt).setText(App.userInfo?.data?.userNickName)
        // Requires App.userInfo and its nickname to be non-null; otherwise the !! throws while the
        // screen is being created.
        findViewById<EditText>(R.id.nickname_txt).setSelection(App.userInfo?.data?.userNickName!!.length)

        findViewById<TextView>(R.id.close_txt).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.ok_btn).setOnClickListener {

            // An empty field passes both checks and is sent as is.
            val edittxt = findViewById<EditText>(R.id.nickname_txt).text.toString()
            val regex = "[ _`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t"
            if (Pattern.compile(regex).matcher(edittxt).find()) {
                Toast.makeText(this@SetNickNameActivity, "名称中不可包含非法字符",Toast.LENGTH_LONG).show()
                return@setOnClickListener
            } else if (WeChatUtils.containsEmoji(edittxt)){
                Toast.makeText(this@SetNickNameActivity, "名称中不可包含emoj表情",Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            AccountManager.getInstance().updateUserInfo(edittxt,"",this,object:AccountManager.QueryCallback{
                override fun queryError(msg: String) {
                    // runOnUiThread shows the toast on the main thread whichever thread delivers
                    // the callback. The screen stays open so the user can try again.
                    runOnUiThread {
                        Toast.makeText(this@SetNickNameActivity, "更新失败,请确定输入内容有效,不支持表情等非法字符", Toast.LENGTH_LONG).show()
                    }

                }
                override fun querySuccess(json: String) {
                    finish()
                }

            })
        }

        findViewById<Button>(R.id.clear_btn).setOnClickListener {
            findViewById<EditText>(R.id.nickname_txt).setText("")
        }
    }
}
