/*
 * Shows the WeChat QR code used to get VIP: its URL is fetched through AccountManager and
 * displayed with Glide, and the image is downloaded, with its path and share Uri kept in App. The
 * save button requires WeChat to be installed and storage permission to be held; it then either
 * downloads the image and opens WeChat, or shares the saved file. A retry row appears when the
 * fetch or download fails. Each resume while the app is in the foreground posts a
 * VipHelpCodeCheckTask after 500 ms, and pause cancels it.
 */
package com.welrerel.gushi.ui.my

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.ApplicationQRcodeEntity
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.ui.BaseActivity
import com.welrerel.gushi.utils.ImageDirectory
import com.welrerel.gushi.utils.WeChatUtils
import com.tools.permissions.library.DOPermissions
import common.utils.log.Logger
import java.io.File

class VipHelpActivity : BaseActivity(), DOPermissions.DOPermissionsCallbacks {
  val gson = Gson()
  /**
   * Both storage permissions are checked and requested together, because the QR image is written
   * to and read from disk.
   */
  private val storagePermissions: Array<String> = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
  private val handler = Handler()
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_vip_help)
    findViewById<ImageView>(R.id.back_img).setOnClickListener {
      finish()
    }

    findViewById<Button>(R.id.save_and_openwx).setOnClickListener {
      UMPostUtils.onEvent(this, "112version_jumpto_wechat_click")
      if (!WeChatUtils.isWeChatInstalled(this)) {
        Toast.makeText(this, "手机中未安装微信，请先安装微信客户端", Toast.LENGTH_LONG).show()
        return@setOnClickListener
      }
      // When permission is missing, the request starts and this tap ends. onPermissionsGranted
      // refetches the code without opening WeChat, so the user must tap again.
      if (!ensureStoragePermission(this@VipHelpActivity)) return@setOnClickListener

      // If the image is not on disk yet, it is fetched and downloaded, and WeChat opens once the
      // download succeeds. A saved image is shared, when App.wxQrcodeUri is set.
      if (!WeChatUtils.isQrcodeSaved(this, App.sWxQrcodeImgPath)) {
        queryWxQrcode(this, true)
      } else App.wxQrcodeUri?.let {
        WeChatUtils.shareImage(this, App.sWxQrcodeImgPath, getString(R.string.wx_share_txt), it)
      }
    }

    UMPostUtils.onEvent(this, "how_get_vip_page_show")

    // The code is fetched on every create without opening WeChat, so it is shown before any tap.
    queryWxQrcode(this, false)

    findViewById<LinearLayout>(R.id.retry_layout).setOnClickListener {
      queryWxQrcode(this, false)
    }

  }
  /**
   * Returns true below Android 6.0, where runtime permissions do not apply, or when both
   * permissions are held. Otherwise it starts a request with code 11 and returns false.
   */
  private fun ensureStoragePermission(activity: VipHelpActivity): Boolean {
    //检测存储卡权限
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val permissions = DOPermissions.getInstance()
      if (!permissions.hasPermissions(activity, *storagePermissions)) {
        permissions.requestPermissions(activity, "二维码需要存储权限", 11
          , *storagePermissions)
        return false
      }
    }
    return true
  }
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Passes the result on to DOPermissions, the same helper that issued the request.
    DOPermissions.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
  }
  override fun onResume() {
    super.onResume()
    if (App.isAppForeground) {
      handler.postDelayed(VipHelpCodeCheckTask(this), 500)
    }
  }
  override fun onPause() {
    super.onPause()
    // A check not yet run is dropped; the next resume posts it again.
    handler.removeCallbacksAndMessages(null)
  }
  private fun queryWxQrcode(activity: VipHelpActivity, startWechat: Boolean) {
    AccountManager.getInstance().queryWXQRcode(object : AccountManager.QueryCallback {
      override fun queryError(msg: String) {
        activity.setRetryVisible(true)
      }

      override fun querySuccess(response: String) {
        val qrcodeEntity = gson.fromJson(response, ApplicationQRcodeEntity::class.java)
        activity.showQrcode(qrcodeEntity)

        // The remote URL is shown first and is replaced by the local file once that file exists.
        saveQrcodeAndShow(qrcodeEntity, startWechat)
      }
    })
  }
  fun showQrcode(entity: ApplicationQRcodeEntity) {
    runOnUiThread {
      // Glide rejects loads for a destroyed activity, so a response that arrives after the screen
      // has closed is dropped.
      if (!this@VipHelpActivity.isDestroyed) {
        setRetryVisible(false)
        Glide.with(this@VipHelpActivity)
          .load(entity.data.wxQrcodeUrl)
          .into(findViewById<ImageView>(R.id.qcode))
      }
    }
  }
  fun saveQrcodeAndShow(qRcodeEntity: ApplicationQRcodeEntity, startWechat: Boolean) {
    // The file name is everything after the last "/", e.g. "http://host/qr/code.png" gives "code.png".
    val fileName = qRcodeEntity.data.wxQrcodeUrl.substring(qRcodeEntity.data.wxQrcodeUrl.lastIndexOf("/") + 1)
    // The path and its share Uri are stored globally so that the share handler and loadQrcode
    // use the same file.
    App.sWxQrcodeImgPath = ImageDirectory.imageDirPath() + fileName
    App.wxQrcodeUri = WeChatUtils.getFileUri(App.sWxQrcodeImgPath, this)
    // Only a missing file is downloaded; an existing file with the same name is reused as it is.
    if (!File(App.sWxQrcodeImgPath).exists()) {
      Logger.log("二维码不存在 开始下载")
      ImageDirectory.download(qRcodeEntity.data.wxQrcodeUrl, App.sWxQrcodeImgPath, object : ImageDirectory.DownloadCallback {
        override fun success() {
          setRetryVisible(false)
          loadQrcode()
          // WeChat opens only on the download path; when the file already exists, startWechat has
          // no effect.
          if (startWechat) {
            WeChatUtils.openWeChat(this@VipHelpActivity)
          }
        }

        override fun onError() {
          setRetryVisible(true)
        }
      })
    } else {
      Logger.log("二维码已存在")
      loadQrcode()
      setRetryVisible(false)
    }
  }
  fun loadQrcode() {
    if (TextUtils.isEmpty(App.sWxQrcodeImgPath)) {
      return
    }
    setRetryVisible(false)
    // Called from the download and fetch callbacks; Glide must be started on the UI thread.
    runOnUiThread {
      Glide.with(this@VipHelpActivity)
        .load(App.sWxQrcodeImgPath)
        .into(findViewById<ImageView>(R.id.qcode))
    }
  }
  /**
   * A denial is only logged; the save button asks for permission again on the next tap.
   */
  override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    Logger.log("onPermissionsDenied")
  }

  override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    Logger.log("onPermissionsGranted")
    // ImageDirectory is initialised once permission is granted, before the refetch that saves the
    // image into it.
    ImageDirectory.init()
    queryWxQrcode(this, false)
  }

  /**
   * Posts to the UI thread so that callers on any thread can toggle the retry row; GONE also
   * removes the row from the layout.
   */
  fun setRetryVisible(visible: Boolean) {
    runOnUiThread {
      if (visible) {
        this@VipHelpActivity.findViewById<LinearLayout>(R.id.retry_layout)?.visibility = View.VISIBLE
      } else {
        this@VipHelpActivity.findViewById<LinearLayout>(R.id.retry_layout)?.visibility = View.GONE
      }
    }
  }
}
