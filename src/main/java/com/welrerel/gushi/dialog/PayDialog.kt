/*
 * Shows a pay prompt whose pay button closes the dialog and then calls the listener given at
 * construction, while the close image only dismisses it.
 */
package com.welrerel.gushi.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView

import com.welrerel.gushi.R

class PayDialog(context: Context, callback: OkListener) : Dialog(context) {
    /**
     * Nullable with a private setter, but init fills it from the non-null constructor argument, so
     * onOk is reached whenever pay is tapped.
     */
    var listener: OkListener? = null
        private set

    interface OkListener {
        fun onOk()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.paydialog_layout)
        setCanceledOnTouchOutside(false)
        findViewById<Button>(R.id.btn_pay).setOnClickListener { v ->
            dismiss()
            listener?.onOk()
        }
        findViewById<ImageView>(R.id.img_close).setOnClickListener { v -> dismiss() }
    }

    init {
        listener = callback
    }
}
