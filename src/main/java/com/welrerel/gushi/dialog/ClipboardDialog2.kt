/*
 * Shows a popup with two exits and no default dialog frame; touching outside does not close it.
 * The add button closes it and then notifies the optional listener, while the close text clears
 * the stored clip value through AccountManager and closes without notifying anyone.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.welrerel.gushi.R
import com.welrerel.gushi.manager.AccountManager

class ClipboardDialog2(context: Context, val listener: OkListener?) : Dialog(context) {
    interface OkListener {
        fun onOk()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.clipboard2_dialog_layout)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_add).setOnClickListener { v ->
            dismiss()
            listener?.onOk()
        }
        // Only this path clears the clip value; the add path leaves it in place.
        findViewById<TextView>(R.id.close_txt).setOnClickListener { v ->
            AccountManager.getInstance().clearClipValue(context)
            dismiss()
        }
    }
}
