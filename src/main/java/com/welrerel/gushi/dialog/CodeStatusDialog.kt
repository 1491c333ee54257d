/*
 * Reports the state of a detected code. The title joins "已检测到" with the type passed in. The status
 * picks the image, the message and the analytics event. OK dismisses the dialog and then calls the
 * optional OnOkListener.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R

class CodeStatusDialog(context: Context, private val status: Int, type: String,val callback: OnOkListener?) : Dialog(context) {

    /**
     * The default is always replaced by init with the type argument, so it is never shown.
     */
    private var codeText = "兑换码"
    init {
        codeText = type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_code_status)
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.msg_title).text="已检测到${codeText}"
        // Only 2401, 2402 and 2404 are handled. For example, status 2402 with type "X" shows the
        // code_used image, the message "X已被兑换" and logs code_exchanged. Any other status keeps the
        // layout's default image and message and logs nothing.
        when(status){
            2401 ->{
                findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.code_expired)
                findViewById<TextView>(R.id.msg_txt).text ="${codeText}已过期"
                UMPostUtils.onEvent(context, "code_time_out")
            }
            2402 ->{
                findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.code_used)
                findViewById<TextView>(R.id.msg_txt).text ="${codeText}已被兑换"
                UMPostUtils.onEvent(context, "code_exchanged")
            }
            2404 ->{
                findViewById<ImageView>(R.id.bg).setImageResource(R.drawable.code_missing)
                findViewById<TextView>(R.id.msg_txt).text ="${codeText}不存在"
                UMPostUtils.onEvent(context, "code_no_exist")
            }
        }


        findViewById<TextView>(R.id.ok_txt).setOnClickListener{
            dismiss()
            // The dialog is closed before onOk runs, so the listener sees it already dismissed.
            callback?.onOk()
        }
    }

    interface OnOkListener{
        fun onOk()
    }

}
