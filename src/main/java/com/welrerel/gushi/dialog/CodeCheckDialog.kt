/*
 * Asks the user to log in. The login button logs an event, starts LoginWXActivity and closes this
 * dialog. The close button wraps this dialog in a LoginCallback, shows a ClipboardDialog with it
 * and dismisses itself, so goToLogin can still be run later from that second dialog.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.LoginWXActivity

class CodeCheckDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_code_check)
        setCanceledOnTouchOutside(false)

        findViewById<Button>(R.id.btn_add).setOnClickListener {
            goToLogin()
            dismiss()
            onDismissed()
        }

        findViewById<TextView>(R.id.close_txt).setOnClickListener{
            val loginCallback = LoginCallback(this@CodeCheckDialog)
            ClipboardDialog(context, loginCallback).show()
            dismiss()
        }
    }

    // Runs after the login button has closed the dialog; does nothing.
    fun onDismissed() {}

    /**
     * Uses only the dialog's context and the static App state, which is why ClipboardDialog can
     * still call it after this dialog has been dismissed.
     */
    fun goToLogin() {
        UMPostUtils.onEvent(context, "code_check_pop_log_in_click")
        val intent = Intent(context, LoginWXActivity::class.java)
        intent.putExtra("from","home")
        App.startPage = "home"
        context.startActivity(intent)
    }

    // Lets ClipboardDialog's login button reach this dialog's goToLogin().
    class LoginCallback(val dialog: CodeCheckDialog) : ClipboardDialog.Callback {

    }
}
