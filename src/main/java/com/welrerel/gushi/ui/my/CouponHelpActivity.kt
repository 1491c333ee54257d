/*
 * Saves a coupon QR image from resources as a PNG on external storage and hands it to WeChat.
 * saveQrCode is the single entry point. onCreate calls it once, and when the file is missing it
 * writes the coupon_qrcode drawable under saveDir. A later button tap calls it again and finds the
 * file, so it shares the image through WeChatUtils, shows a toast and opens WeChat. On API 23 and
 * later both storage permissions are required; a missing one starts a DOPermissions request, and a
 * grant calls saveQrCode again. Each foreground resume posts CouponCheckTask after 500 ms, and
 * onPause removes it.
 */
package com.welrerel.gushi.ui.my

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.utils.WeChatUtils
import com.welrerel.gushi.utils.ImageDirectory
import com.welrerel.gushi.ui.BaseActivity
import com.tools.permissions.library.DOPermissions
import common.utils.log.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class CouponHelpActivity : BaseActivity(), DOPermissions.DOPermissionsCallbacks {
    /**
     * Cached URI for the saved file, built on the first share and reused afterwards.
     */
    private var imageUri: Uri? = null
    private val gson: Gson = Gson()
    /**
     * Ends with a separator, so saveDir + fileName forms the full file path.
     */
    private val saveDir: String =
        Environment.getExternalStorageDirectory().path + File.separator + "DCIM" + File.separator + "jiaofu" + File.separator

    private val fileName: String = "gushizaojiao_coupon_qywx.png"
    private val requiredPermissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_help)

        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.save_and_openwx).setOnClickListener {
            UMPostUtils.onEvent(this@CouponHelpActivity, "discount_exchange_to_wechat_click")
            saveQrCode(true)
        }
        // Runs on open so the PNG usually exists by the time the button is tapped; when this first
        // call has to write the file, nothing is shared.
        saveQrCode(false)
        UMPostUtils.onEvent(this, "how_get_vip_page_show")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Logger.log("onPermissionsGranted")
        // After a grant, the directory helper is initialized and the save is retried without
        // opening WeChat.
        ImageDirectory.init()
        saveQrCode(false)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A denial is only logged; the next call to saveQrCode requests the permissions again.
        Logger.log("onPermissionsDenied")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to DOPermissions, together with this activity as its callbacks target.
        DOPermissions.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        if (App.isAppForeground) {
            handler.postDelayed(CouponCheckTask(this), 500)
        }
    }

    override fun onPause() {
        super.onPause()
        // A check not yet run is dropped; the next resume posts it again.
        handler.removeCallbacksAndMessages(null)
    }

    private fun saveQrCode(saveTo: Boolean) {
        var hasPermission: Boolean = true
        /**
         * 处理权限问题
         */
        if (Build.VERSION.SDK_INT >= 23) {
            val ins: DOPermissions = DOPermissions.getInstance()
            // Both READ and WRITE external storage must be held; otherwise a request with code 11
            // starts, and this call returns, leaving the grant callback to retry.
            if (!ins.hasPermissions(this, *requiredPermissions)) {
                ins.requestPermissions(
                    this,
                    "运行程序需要权限",
                    11,
                    *requiredPermissions
                )
                hasPermission = false
            }
        }

        if (!hasPermission) return
        if (WeChatUtils.isWeChatInstalled(this)) {
            // Example: on first open with no file, the else branch writes it; a later button tap
            // takes this branch, shares the image and, because saveTo is true, shows the toast and
            // opens WeChat.
            if (File("$saveDir$fileName").exists()) {
                if (imageUri == null) {
                    imageUri = WeChatUtils.getFileUri("$saveDir$fileName", this)
                }
                WeChatUtils.shareImage(
                    this,
                    "$saveDir$fileName",
                    getString(R.string.app_name),
                    imageUri,
                )
                Logger.log("执行图库置顶方法")
                // Only the button passes true; calls from onCreate and the grant callback share
                // without the toast or opening WeChat.
                if (saveTo) {
                    Toast.makeText(
                        this@CouponHelpActivity,
                        "二维码保存成功,请从相册选取二维码进行关注",
                        Toast.LENGTH_LONG
                    ).show()
                    WeChatUtils.openWeChat(this@CouponHelpActivity)
                }
            } else {
                // Writing the file does not share it in this call.
                val org: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.coupon_qrcode)
                saveBitmap(this, org, saveDir, fileName)
            }
        } else {
            // Without WeChat installed, nothing is written or shared, even when permission is
            // held.
            Toast.makeText(this@CouponHelpActivity, "手机中未安装微信，请先安装微信客户端", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Writes bmp as a PNG to path/fileName, then adds it to MediaStore and broadcasts a media scan
     * of path.
     */
    fun saveBitmap(context: Context, bmp: Bitmap, path: String, fileName: String) {
        val appDir: File = File(path)
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        val file = File(appDir, fileName)
        try {
            // use closes the stream even when compress or flush throws; PNG is lossless, so the
            // quality value 100 has no effect.
            FileOutputStream(file).use { fos ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            // FileOutputStream could not open the file, so no partial file is left to delete.
            e.printStackTrace()
        } catch (e: IOException) {
            // A partly written file is removed, so the next call writes it again; the gallery
            // insert below still runs and only logs.
            e.printStackTrace()
            file.delete()
        }
        try {
            // insertImage adds a gallery entry from the file path; a FileNotFoundException from it
            // is only logged.
            MediaStore.Images.Media.insertImage(
                context.contentResolver, file.absolutePath, fileName, null
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://$path")
            )
        )
    }
}
