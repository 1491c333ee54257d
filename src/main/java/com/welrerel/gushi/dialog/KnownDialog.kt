/*
 * A notice dialog where both buttons close it. The no-alert button first stores true under
 * "alloned_nobuy_noalert" through SpHelper.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.welrerel.gushi.R
import com.welrerel.gushi.utils.SpHelper

class KnownDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_known)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.btn_know).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.no_alert).setOnClickListener{
            // This class only sets the key and never reads or clears it.
            SpHelper.putBoolean("alloned_nobuy_noalert",true)
            dismiss()
        }
    }
}
