/*
 * Shows the user's account page: nickname, VIP status and sex icon from App.userInfo, a WeChat QR
 * code, and rows that open other screens, most locked for one second after a tap so a double tap
 * starts only one screen. The QR code moves from initWXQrcode, which asks AccountManager and
 * parses the JSON with Gson, to showQrcode, which loads the remote URL into the image, and
 * saveQrcodeAndShow, which stores the local path and share Uri in App and downloads the file when
 * it is missing. View changes from callbacks go through runOnUiThread, and ImageDirectory.init
 * runs before each QR fetch started here.
 */
package com.welrerel.gushi.ui.my

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import common.utils.log.Logger
import com.zenvivel.privacy.AgreementActivity
import com.zenvivel.privacy.PrivacyPolicyActivity
import com.zenvivel.umlibrary.UMPostUtils
import com.google.gson.Gson
import com.welrerel.gushi.App
import com.welrerel.gushi.R
import com.welrerel.gushi.bean.ApplicationQRcodeEntity
import com.welrerel.gushi.dialog.CouponDialog
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.StudyManager
import com.welrerel.gushi.ui.LoginWXActivity
import com.welrerel.gushi.ui.Setting.SettingActivity
import com.welrerel.gushi.ui.pay.BuyActivity
import com.welrerel.gushi.utils.ImageDirectory
import com.welrerel.gushi.utils.WeChatUtils
import com.tools.permissions.library.DOPermissions
import com.util.time.TimeFormatter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Implements the DOPermissions callbacks so the storage request made in checkStoragePermission
 * reports back here, where a grant starts the QR fetch.
 */
class MyFragment : Fragment(), DOPermissions.DOPermissionsCallbacks{
    /**
     * View references are set in onCreateView and stay null until then, so most code reaching them
     * uses safe calls or null checks.
     */
    var vipIcon: ImageView? =null
    var settingIcon: ImageView? =null
    var qrCodeImage: ImageView? = null
    var vipStatusText: TextView? = null
    var nicknameText: TextView? = null
    var loadingLayout: LinearLayout? = null
    var gson = Gson()
    /**
     * Both storage permissions are checked and requested together, passed as varargs with the
     * spread operator.
     */
    private  val storagePermissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** 动态申请读写权限  */
    private fun checkStoragePermission(): Boolean {
        //Android 6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val perms = DOPermissions.getInstance()
            //判断是否有读写权限
            if (!perms.hasPermissions(
                    requireContext(), *storagePermissions
                )
            ) {
                // Request code 11 comes back through onRequestPermissionsResult to DOPermissions;
                // returning false makes the caller stop this tap.
                perms.requestPermissions(this, "二维码需要存储权限", 11, *storagePermissions)
                return false
            }
        }
        // Reached below API 23, where these permissions come with the install, or when both are
        // already held.
        return true
    }

    /**
     * isOpen is passed through to saveQrcodeAndShow, where true opens WeChat after a fresh
     * download, as the add-WeChat button wants.
     */
    private fun initWXQrcode(isOpen: Boolean) {
        AccountManager.getInstance().queryWXQRcode(object : AccountManager.QueryCallback {
            override fun queryError(msg: String) {
                Logger.log("initWXQrcode:" + msg)
                // On a failed query the loading layout shows, and tapping it calls
                // initWXQrcode(false) again.
                setLoadingVisible(true)
            }

            override fun querySuccess(json: String) {
                // showQrcode displays the remote image at once, while saveQrcodeAndShow makes a
                // local copy for sharing.
                val qRcodeEntity = gson.fromJson<ApplicationQRcodeEntity>(json, ApplicationQRcodeEntity::class.java)
                showQrcode(qRcodeEntity)
                saveQrcodeAndShow(qRcodeEntity, isOpen)
            }
        })
    }

    /**
     * Refreshes the header from the cached App.userInfo; called from onResume and after each
     * successful user query, and does nothing once the fragment is detached.
     */
    fun updateUserInfo() {
        if (!isAdded || activity == null) {
            return
        }
        requireActivity().runOnUiThread(Runnable {
            // Until user info with data has loaded, the views keep their layout defaults.
            val userInfo = App.userInfo ?: return@Runnable
            if (userInfo.data == null) {
                return@Runnable
            }
            if (nicknameText != null) {
                nicknameText!!.text = App.userInfo?.data?.defaultNickName
            }

            if (userInfo.isVip) {
                // isAllOneVip is checked before the expiry date, so a permanent member never sees
                // a date.
                if (AccountManager.getInstance().isAllOneVip) {
                    vipStatusText?.text = "永久会员"
                } else if (vipStatusText != null) {
                    // userValidityTime is divided by 1000 before formatting, so it is taken as
                    // milliseconds and TimeFormatter gets seconds, e.g. 1700000000000 becomes
                    // 1700000000.
                    val expireTime = App.userInfo?.data?.userValidityTime!!
                    vipStatusText!!.text =
                        "会员 " + TimeFormatter.formatTime(expireTime / 1000) + " 到期"
                }
            } else {
                vipStatusText?.text = "购买会员解锁全部视频"
            }
            vipIcon?.setImageResource(R.drawable.slices_7)
            val sex = App.userInfo?.data?.userSex
            // Sex 1 (男) shows the male icon, and any other value the female one, as the settings
            // page labels them. The same mapping is used in onCreateView and must be kept in step.
            if (sex == 1) {
                settingIcon?.setImageResource(R.drawable.my_male)
            } else {
                settingIcon?.setImageResource(R.drawable.my_female)
            }
        })
    }

    /**
     * Decodes the local QR file into the image and then writes the decoded bitmap back to the same
     * path on a worker thread through saveQrcodeBitmap.
     */
    fun showSavedQrcode() {
        if (TextUtils.isEmpty(App.sWxQrcodeImgPath)) {
            return
        }
        // Answers may come after the fragment has left its activity; then there is nothing to show.
        activity?.runOnUiThread(Runnable {
            // decodeFile returns null when the file is missing or not a decodable image, which
            // lands in the log branch.
            val b = BitmapFactory.decodeFile(App.sWxQrcodeImgPath)
            if (b != null) {
                qrCodeImage?.setImageBitmap(b)
                saveQrcodeBitmap(b, requireContext())
            } else {
                Logger.log("加载失败图片")
            }
        })
    }

    /**
     * A denial is only logged; the add-WeChat button asks again on its next tap because
     * checkStoragePermission checks each time.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.log("onPermissionsDenied")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.log("onPermissionsGranted")
        // The image directory is set up again now that storage may be written, then the QR code is
        // fetched with isOpen false, so WeChat does not open from this path.
        ImageDirectory.init()
        initWXQrcode(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a back press, ends here with no dialog.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // BUY_REQUESTCODE is the request code for BuyActivity. The coupon dialog only appears after
        // RESULT_OK and when no coupon was converted.
        if (requestCode == ConvertCouponActivity.BUY_REQUESTCODE) {
            if (!App.couponConverted) {
                // OkCallback's onOk is empty, so nothing in this fragment reacts to the dialog's
                // OK.
                val dialog = CouponDialog(
                    requireContext(), OkCallback()
                )
                dialog.show()
            }
        }
    }

    /**
     * Binds the views, sets the sex icon, wires the rows, then starts the user query and the QR
     * fetch, so each creation of the view repeats both requests.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_my, container, false)
        val feedbackLayout = rootView.findViewById<RelativeLayout>(R.id.layout_share)
        val privateLayout = rootView.findViewById<RelativeLayout>(R.id.layout_private)
        val agreementLayout = rootView.findViewById<RelativeLayout>(R.id.layout_agreement)
        val studyRecordLayout = rootView.findViewById<RelativeLayout>(R.id.layout_study_reorder)
        val buyLayout = rootView.findViewById<RelativeLayout>(R.id.layout_buy)
        val aboutLayout = rootView.findViewById<RelativeLayout>(R.id.layout_about)
        val presentLayout = rootView.findViewById<RelativeLayout>(R.id.layout_convert_vip)
        val addWeixin = rootView.findViewById<Button>(R.id.btn_get_wx)
        val vipHelp = rootView.findViewById<RelativeLayout>(R.id.layout_vip_help)
        vipStatusText = rootView.findViewById<TextView>(R.id.tv_vip_status)
        settingIcon = rootView.findViewById<ImageView>(R.id.img_setting)
        nicknameText = rootView.findViewById<TextView>(R.id.tv_nickname)
        vipIcon = rootView.findViewById<ImageView>(R.id.img_vip)
        qrCodeImage = rootView.findViewById<ImageView>(R.id.img_qrcode)
        loadingLayout = rootView.findViewById<LinearLayout>(R.id.layout_loading)
        val sex = App.userInfo?.data?.userSex
        if (sex == 1) {
            settingIcon?.setImageResource(R.drawable.my_male)
        } else {
            settingIcon?.setImageResource(R.drawable.my_female)
        }
        // Clickable goes false for one second through a Handler on the main looper, so a quick
        // second tap does nothing; the same lock guards most rows.
        buyLayout.setOnClickListener {
            buyLayout.isClickable = false
            // Started for a result so onActivityResult can offer the coupon dialog once the
            // purchase returns RESULT_OK.
            startActivityForResult(Intent(context, BuyActivity::class.java), ConvertCouponActivity.BUY_REQUESTCODE)
            UMPostUtils.onEvent(requireActivity(), "mine_perchase_click")
            Handler().postDelayed(Runnable { buyLayout.isClickable = true }, 1000)
        }
        aboutLayout.setOnClickListener {
            aboutLayout.isClickable = false
            startActivity(Intent(activity, AboutActivity::class.java))
            Handler().postDelayed(Runnable { aboutLayout.isClickable = true }, 1000)
        }
        studyRecordLayout.setOnClickListener {
            UMPostUtils.onEvent(requireActivity(), "mine_study_recored_click")
            // This checks AccountManager's login state, while the nickname, settings and redeem
            // handlers check App.isLogin.
            if (AccountManager.getInstance().loginState == AccountManager.LoginStateEnum.NOLOGIN) {
                startActivity(
                    Intent(
                        requireContext(), LoginWXActivity::class.java
                    )
                )
            } else {
                // Logged-in users are sent home by a local broadcast with action ACTION_JUMP_HOME;
                // this fragment only sends it.
                val it = Intent("ACTION_JUMP_HOME")
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(it)
            }
        }
        // Tapping the loading layout, shown after a failed query or download, retries the QR
        // fetch.
        if (loadingLayout != null) {
            loadingLayout!!.setOnClickListener(View.OnClickListener {
                initWXQrcode(false)
            })
        }
        nicknameText?.setOnClickListener {
            if (App.isLogin) { // 如果登录
                startActivity(Intent(activity, SettingActivity::class.java))
            } else { // 未登录先去登录
                // The login path reports a sign-up page event with a from parameter and a sign
                // click event before opening LoginWXActivity.
                val params = HashMap<String, String>()
                params["from"] = "我的页"
                UMPostUtils.onEventMap(requireActivity(), "sign_up_page_show", params)
                UMPostUtils.onEvent(requireActivity(), "mine_sign_click")
                startActivity(Intent(activity, LoginWXActivity::class.java))
            }
        }

        settingIcon?.setOnClickListener {
            if (App.isLogin) {  // 如果登录
                startActivity(Intent(activity, SettingActivity::class.java))
            } else {
                val params = HashMap<String, String>()
                params["from"] = "我的页"
                UMPostUtils.onEventMap(requireActivity(), "sign_up_page_show", params)
                UMPostUtils.onEvent(requireActivity(), "mine_sign_click")
                // The settings icon sends a third event on top of the two the nickname sends.
                UMPostUtils.onEvent(requireActivity(), "mine_detail_click")
                startActivity(
                    Intent(
                        activity, LoginWXActivity::class.java
                    )
                )
            }
        }
        // SENDTO with a mailto Uri matches only mail apps; resolveActivity returning null means
        // none is installed, and a toast shows instead of starting the Intent.
        feedbackLayout.setOnClickListener { // 反馈
            feedbackLayout.isClickable = false
            val context = requireContext()
            val appName: String = context.getString(R.string.app_name) + ":意见反馈"
            val intent = Intent(Intent.ACTION_SENDTO) // 使用SENDTO，直接跳转邮箱
            intent.data =
                Uri.parse("mailto:" + "feedback@mail.example")
            intent.putExtra(Intent.EXTRA_SUBJECT, appName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(
                    context,
                    "手机中未安装邮箱APP！请先到市场中下载",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The lock is released in both branches, whether or not a mail app opened.
            Handler().postDelayed(Runnable { feedbackLayout.isClickable = true }, 1000)
        }
        privateLayout.setOnClickListener {
            privateLayout.isClickable = false
            startActivity(
                Intent(
                    activity, PrivacyPolicyActivity::class.java
                )
            )
            Handler().postDelayed(Runnable { privateLayout.isClickable = true }, 1000)
        }
        agreementLayout.setOnClickListener {
            agreementLayout.isClickable = false
            startActivity(
                Intent(
                    activity, AgreementActivity::class.java
                )
            )
            Handler().postDelayed(Runnable { agreementLayout.isClickable = true }, 1000)
        }
        presentLayout.setOnClickListener {
            presentLayout.isClickable = false
            UMPostUtils.onEvent(requireContext(), "mine_vip_exchange_click")
            // When logged out, App.startPage is set to vip and the login screen gets from=vip,
            // then the lock is released and the handler returns before ConvertVipActivity.
            if (!App.isLogin) { // 如果未登录需登陆才能兑换
                Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_LONG).show()
                val loginIntent = Intent(
                    requireContext(), LoginWXActivity::class.java
                )
                loginIntent.putExtra("from", "vip")
                App.startPage = "vip"
                startActivity(loginIntent)
                Handler().postDelayed(Runnable { presentLayout.isClickable = true }, 1000)
                return@setOnClickListener
            }
            startActivity(Intent(activity, ConvertVipActivity::class.java))
            Handler().postDelayed(Runnable { presentLayout.isClickable = true }, 1000)
        }
        addWeixin.setOnClickListener {
            // Without WeChat the button stays clickable and nothing else runs; otherwise the
            // one-second lock starts before the permission check.
            if (!WeChatUtils.isWeChatInstalled(requireContext())) {
                Toast.makeText(
                    requireContext(),
                    "手机中未安装微信，请先安装微信客户端",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            } else {
                addWeixin.isClickable = false
                Handler().postDelayed({ addWeixin.isClickable = true }, 1000)
            }
            // When permission is missing, the request is made and this tap ends; a later grant
            // runs initWXQrcode(false) through onPermissionsGranted.
            if (!checkStoragePermission()) {
                return@setOnClickListener
            }
            UMPostUtils.onEvent(requireContext(), "mine_vip_wechat_click")

            // 检查是否二维码存在: if not, it is fetched and WeChat opens once it is saved; a saved one is
            // shared.
            if (!WeChatUtils.isQrcodeSaved(requireContext(), App.sWxQrcodeImgPath)) {
                initWXQrcode(true)
            } else if (App.wxQrcodeUri != null) {
                WeChatUtils.shareImage(
                    requireContext(),
                    App.sWxQrcodeImgPath,
                    getString(R.string.app_name),
                    App.wxQrcodeUri
                )
            }
        }
        vipHelp.setOnClickListener {
            vipHelp.isClickable = false
            UMPostUtils.onEvent(requireContext(), "mine_how_get_vip_click")
            val i = Intent(requireContext(), VipHelpActivity::class.java)
            startActivity(i)
            Handler().postDelayed(Runnable { vipHelp.isClickable = true }, 1000)
        }
        // The directory is readied before the fetch; saveQrcodeAndShow builds its file path from
        // ImageDirectory.imageDirPath.
        ImageDirectory.init()
        // With a null callback, success only refreshes the header.
        queryUserInfo(null)
        initWXQrcode(false)
        return rootView
    }


    /**
     * Forwards the result to DOPermissions, which reports through the DOPermissionsCallbacks
     * methods of this fragment.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //交给框架来处理
        DOPermissions.getInstance()
            .onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Redraws from the cached App.userInfo on each return to the page, without a new query.
     */
    override fun onResume() {
        super.onResume()
        updateUserInfo()
    }

    /**
     * Only an error whose message equals the relogin string logs the user out and opens the login
     * screen; other errors are dropped. Success refreshes the header, then passes the JSON to
     * callback when one is given.
     */
    fun queryUserInfo(callback: StudyManager.QueryCallback?) {
        // The catch swallows exceptions thrown while starting the query, such as requireContext on
        // a fragment that is not attached.
        try {
            AccountManager.getInstance().queryUserInfo(
                requireContext(), object : AccountManager.QueryCallback {
                    override fun queryError(msg: String) {
                        if (msg == "重新登录") {
                            requireActivity().runOnUiThread {
                                AccountManager.getInstance().quitLogin()
                                Toast.makeText(requireContext(), "用户不存在或已过期请重新登录!", Toast.LENGTH_LONG)
                                    .show()
                                val i = Intent(requireContext(), LoginWXActivity::class.java)
                                startActivity(i)
                            }
                        }
                    }

                    override fun querySuccess(json: String) {
                        updateUserInfo()
                        callback?.querySuccess(json)
                    }
                })
        } catch (e: Exception) {

        }
    }

    /**
     * Hides the loading layout and has Glide load the remote URL into the image, so the code
     * appears before any local copy exists.
     */
    fun showQrcode(qRcodeEntity: ApplicationQRcodeEntity) {
        activity?.runOnUiThread(Runnable {
            setLoadingVisible(false)
            Glide.with(requireActivity()).load(
                qRcodeEntity.data.wxQrcodeUrl
            ).into(qrCodeImage!!)
        })
    }

    /**
     * The file name is the URL text after the last slash, e.g. a URL ending in /img/qr.png gives
     * qr.png under imageDirPath; with no slash lastIndexOf is -1 and the whole URL becomes the
     * name.
     */
    fun saveQrcodeAndShow(qRcodeEntity: ApplicationQRcodeEntity, isOpen: Boolean) {
        try {
            val url: String = qRcodeEntity.data.wxQrcodeUrl
            val fileName: String = url.substring(url.lastIndexOf("/") + 1)
            val filePath: String = ImageDirectory.imageDirPath() + fileName
            // The path goes into App before any download, and showSavedQrcode and SaveBitmapTask
            // read it from there.
            App.sWxQrcodeImgPath = filePath
            // The share Uri follows the path, so the WeChat button can share it.
            App.wxQrcodeUri = WeChatUtils.getFileUri(filePath, requireActivity())
            // An existing file with the same name is reused with no download, so only a new name
            // in the URL triggers a new download.
            if (!File(App.sWxQrcodeImgPath).exists()) {
                Logger.log("二维码不存在 开始下载")
                ImageDirectory.download(
                    qRcodeEntity.data.wxQrcodeUrl, App.sWxQrcodeImgPath,
                    object : ImageDirectory.DownloadCallback {
                        override fun success() {
                            setLoadingVisible(false)
                            showSavedQrcode()
                            // WeChat opens only after a download made with isOpen true; the
                            // existing-file branch never opens it.
                            if (isOpen) {
                                activity?.let { WeChatUtils.openWeChat(it) }
                            }
                        }

                        // A failed download shows the loading layout, and tapping it retries.
                        override fun onError() {
                            setLoadingVisible(true)
                        }
                    })
            } else {
                Logger.log("二维码已存在")
                showSavedQrcode()
                setLoadingVisible(false)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts to the UI thread so download and query callbacks can call it; when detached, activity
     * is null and nothing changes.
     */
    fun setLoadingVisible(isVisible: Boolean) {
        activity?.runOnUiThread(Runnable {
            loadingLayout?.visibility = if (isVisible) View.VISIBLE else View.GONE
        })
    }

    /**
     * Writes on a new thread so PNG encoding stays off the UI thread; an empty path leaves nowhere
     * to write.
     */
    fun saveQrcodeBitmap(bmp: Bitmap, cxt: Context) {
        if (TextUtils.isEmpty(App.sWxQrcodeImgPath)) {
            return
        }
        Thread(SaveBitmapTask(bmp, cxt)).start()
    }


    /**
     * Encodes the bitmap as PNG into App.sWxQrcodeImgPath, read when run starts, then asks
     * ImageDirectory to refresh the gallery; failures are only logged, and finally closes the
     * stream whether or not compress worked.
     */
    private class SaveBitmapTask(var bitmap: Bitmap, var context: Context) : Runnable {
        override fun run() {
            var fos: FileOutputStream? = null
            val file = File(App.sWxQrcodeImgPath)
            try {
                fos = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                Logger.log("保存成功" + file.absolutePath)
                ImageDirectory.refreshGallery(context, App.sWxQrcodeImgPath)
            } catch (e: Exception) {
                Log.i("saveImage", "保存失败")
            } finally {
                try {
                    fos?.flush()
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Listener with an empty onOk, handed to CouponDialog in onActivityResult.
     */
    class OkCallback internal constructor() : CouponDialog.OkListener {
        override fun onOk() {}
    }
}
