/*
 * Shows a feedback form. The text field takes focus and the soft keyboard is requested after a
 * short delay, while a counter tracks the typed length. Submitting non-empty text sends it as an
 * analytics event map, prefixed with the device manufacturer and model, and then closes the
 * screen.
 */
package com.welrerel.gushi.ui.my

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.welrerel.gushi.R
import com.welrerel.gushi.ui.BaseActivity

class FeedbackActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_feedback)
    findViewById<ImageView>(R.id.back_img).setOnClickListener {
      finish()
    }
    // Clearing FLAG_ALT_FOCUSABLE_IM lets the focused EditText in this window interact with the
    // input method.
    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

    val editText = findViewById<EditText>(R.id.edit_feedback)

    //恢复焦点
    editText.isFocusable = true
    editText.isFocusableInTouchMode = true
    editText.requestFocus()

    val handler = Handler()
    // Delaying showSoftInput by 500 ms gives the window time to attach the focused view first.
    handler.postDelayed({
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(editText, 0)
    }, 500)
    editText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {

      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The counter shows the current length over 200; for example, 37 typed characters read
        // "37/200".
        findViewById<TextView>(R.id.num_txt).text = "${s?.length}/200"
      }

    })

    findViewById<Button>(R.id.submit_btn).setOnClickListener {

      val feedbackmsg = editText.text.toString()
      // Only fully empty text is rejected, so input made only of whitespace is still submitted.
      if (!TextUtils.isEmpty(feedbackmsg)) {
        submitFeedback(feedbackmsg)
        Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show()
        finish()
      } else {
        Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_LONG).show()
      }
    }
  }

  fun getDeviceInfo(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return "$manufacturer-$model"
  }

  private fun submitFeedback(feedbackmsg: String) {
    val map = HashMap<String, String>()
    // The single "feedback" entry has the form "MANUFACTURER-MODEL:message".
    map["feedback"] = "${getDeviceInfo()}:$feedbackmsg"
    UMPostUtils.onEventMap(this, "feedback", map)
  }

}
