/*
 * Collects a nickname and a sex after sign-up, saves them through AccountManager, and then routes
 * onward. onCreate reads the caller's "from" and "phone" extras, saves the phone as the first
 * nickname, and wires the buttons. The two sex labels toggle the shared sex field. Confirm
 * validates the typed name, shows a welcome toast, and one second later saves the profile and
 * routes by source. Skip routes the same way without that save, close only finishes, and a
 * "sign_up_succeed" event is logged as onCreate ends.
 */
package com.welrerel.gushi.ui.Setting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.utils.WeChatUtils
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.ui.main.MainActivity
import com.welrerel.gushi.ui.my.ConvertVipActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import java.util.HashMap
import java.util.regex.Pattern

class MakeUserInfoActivity : BaseActivity() {

    /**
     * Default used when neither label is tapped; confirm sends whatever this holds when the
     * delayed save runs.
     */
    var sex = "男"
    var nickname = "用户1"
    var source = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_userinfo)
        // When an extra is absent, toString() turns the null into the text "null". source then
        // takes the else branch of both routing blocks, and nickname starts as "null".
        source = getIntent()?.getStringExtra("from").toString();
        nickname = getIntent()?.getStringExtra("phone").toString();

        // Saves the phone-derived nickname with an empty sex and no callback, before the user has
        // typed anything.
        AccountManager.getInstance().updateUserInfo(nickname,"",this, null)

        // The labels form a two-way toggle. The tapped one gets login_edit_shape1 with white text,
        // and the other gets login_edit_shape0 with grey text.
        findViewById<TextView>(R.id.txt_boy).setOnClickListener {
            sex = "男"
            findViewById<TextView>(R.id.txt_boy).setBackgroundResource(R.drawable.login_edit_shape1)
            findViewById<TextView>(R.id.txt_boy).setTextColor(Color.parseColor("#ffffff"))
            findViewById<TextView>(R.id.txt_girl).setBackgroundResource(R.drawable.login_edit_shape0)
            findViewById<TextView>(R.id.txt_girl).setTextColor(Color.parseColor("#999999"))
            }
        findViewById<TextView>(R.id.txt_girl).setOnClickListener {
            sex = "女"
            findViewById<TextView>(R.id.txt_boy).setBackgroundResource(R.drawable.login_edit_shape0)
            findViewById<TextView>(R.id.txt_boy).setTextColor(Color.parseColor("#999999"))
            findViewById<TextView>(R.id.txt_girl).setBackgroundResource(R.drawable.login_edit_shape1)
            findViewById<TextView>(R.id.txt_girl).setTextColor(Color.parseColor("#ffffff"))
        }

        findViewById<Button>(R.id.ok_btn).setOnClickListener() {
            nickname = findViewById<EditText>(R.id.edit_name).text.toString();

            if (!TextUtils.isEmpty(nickname)) {
                // A class of ASCII and full-width punctuation, including space and underscore,
                // plus newline, carriage return and tab. find() rejects the name if any one of
                // these appears anywhere, so "Tom Li" fails on its space.
                val regex = "[ _`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t"
                if (Pattern.compile(regex).matcher(nickname).find()) {
                    Toast.makeText(this@MakeUserInfoActivity, "名称中不可包含非法字符",Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                } else if (WeChatUtils.containsEmoji(nickname)){
                    Toast.makeText(this@MakeUserInfoActivity, "名称中不可包含emoj表情",Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                runOnUiThread(
                    Runnable  {
                        Toast.makeText(
                            this@MakeUserInfoActivity,
                            getString(R.string.app_name) + " " + "欢迎您的加入!",
                            Toast.LENGTH_LONG
                        ).show()
                    })

                // Each tap posts its own delayed save, so two quick taps queue two runs. Every
                // branch below finishes, so the isFinishing check lets only the first run act.
                val handler = Handler()

                handler.postDelayed(Runnable {
                    // Left already, by an earlier tap's run or by the close button.
                    if (isFinishing) return@Runnable

                    AccountManager.getInstance().updateUserInfo(nickname, sex, this,null)
                    // "pay" and "vip" open their screens, "course" just closes back to the caller,
                    // and anything else restarts MainActivity. Every branch sets isLogin.
                    when(source){
                        "pay"->{
                            val intent = Intent(this, BuyActivity::class.java)
                            startActivity(intent)
                            App.isLogin = true
                            finish()
                        }
                        "vip"->{
                            val intent = Intent(this, ConvertVipActivity::class.java)
                            startActivity(intent)
                            App.isLogin = true
                            finish()
                        }
                        "course"->{
                            App.isLogin = true
                            finish()
                        }
                        else->{
                            val  intent = Intent(this, MainActivity::class.java)
                            // Together with NEW_TASK, this starts MainActivity in a fresh task and
                            // drops every activity beneath it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            App.isLogin = true
                            finish()
                        }
                    }




                }, 1000)
            } else {
                Toast.makeText( this@MakeUserInfoActivity, "昵称不可为空",Toast.LENGTH_LONG).show()
            }

        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.skip_txt).setOnClickListener {
            // Skip sets the login flag before routing and saves nothing beyond the phone nickname
            // from onCreate. Only its else branch passes source on to MainActivity.
            App.isLogin = true
                when(source){
                    "pay"->{
                        val intent = Intent(this, BuyActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    "vip"->{
                        val intent = Intent(this, ConvertVipActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                    "course"->{
                        finish()
                    }
                    else->{
                        val intent = Intent(this, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("from",source)
                        startActivity(intent)
                        finish()
                    }
                }

        }
        // No click has run yet, so the map holds the starting values: sex is "男" and nickname is
        // the phone extra.
        val map = HashMap<String, String>()
        map["sex"] = sex
        map["nickname"] = nickname
        UMPostUtils.onEventMap(this, "sign_up_succeed", map)
    }

}
