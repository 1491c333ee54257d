/*
 * Shows a prompt with a transparent frame that a tap outside cannot close. The login button opens
 * LoginWXActivity itself only when no callback was given; otherwise it leaves that to
 * CodeCheckDialog. The other button clears App.token and the clipboard, then closes.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import common.utils.log.Logger
import com.welrerel.gushi.ui.LoginWXActivity

class ClipboardDialog(context: Context,val callback: Callback?) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_clipboard)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.login_convert_btn).setOnClickListener {
            // 去登录页; with a callback, its dialog's goToLogin below opens it instead.
            if (callback == null) {
                val intent = Intent(context, LoginWXActivity::class.java)
                // The "from" extra and App.startPage are both set to "home", the same values
                // CodeCheckDialog.goToLogin uses, so both routes start the login page the same
                // way.
                intent.putExtra("from","home")
                App.startPage = "home"
                context.startActivity(intent)
            }
            dismiss()
            (callback as CodeCheckDialog.LoginCallback?)?.dialog?.goToLogin()
        }

        findViewById<TextView>(R.id.abandon_txt).setOnClickListener{
            // 清空剪切板
            clearClipboard()
            dismiss()
        }
    }

    /**
     * Resets App.token to empty and overwrites the primary clip with an empty, unlabeled text clip
     * rather than removing it.
     */
    fun clearClipboard() {
        App.token = ""
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clipData: ClipData = ClipData.newPlainText(null, "")
        clipboard!!.setPrimaryClip(clipData)
        Logger.log("删除剪贴版");
    }

    /**
     * An empty marker type; the login button casts it to CodeCheckDialog.LoginCallback to reach
     * the owning dialog.
     */
    interface Callback{

    }
}
