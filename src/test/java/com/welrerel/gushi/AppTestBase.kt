package com.welrerel.gushi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import com.welrerel.gushi.bean.PriceEntity
import com.welrerel.gushi.manager.AccountManager
import com.welrerel.gushi.manager.Backend
import com.zenvivel.umlibrary.UMPostUtils
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import okhttp3.OkHttpClient
import com.welrerel.gushi.utils.ImageDirectory
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL

/** Runs each test against the backend stand-in, from a logged-out app with fresh process-wide state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        val server: BackendServer by lazy { BackendServer.start(0) }
    }

    @Before
    fun resetState() {
        Backend.baseUrl = server.baseUrl()
        AccountManager.getInstance().quitLogin()
        CourseData.setCourseList(null)
        App.priceInfo = PriceEntity()
        App.couponConverted = false
        App.vipCodeConverted = false
        App.startPage = "home"
        App.sWxQrcodeImgPath = ""
        App.wxQrcodeUri = null
        UMPostUtils.events.clear()
    }

    /** Lets the requests a test started finish, so that no answer reaches the next test. */
    @After
    fun settle() {
        val clients = listOf(Backend::class.java, ImageDirectory::class.java)
            .map { it.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient }
        waitFor("requests") { clients.all { it.dispatcher().runningCallsCount() == 0 } }
    }

    /** Runs the main looper until [done] holds; backend answers arrive on other threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** What a thread threw uncaught while [catchUncaught] ran. */
    var crash: Throwable? = null

    fun catchUncaught(block: () -> Unit) {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    /** Logs in by phone through AccountManager, reading the SMS code the stand-in printed. */
    fun loginByPhone(phone: String = "13800001234") {
        var sent = false
        AccountManager.getInstance().sendSmsCode(phone, object : AccountManager.QueryCallback {
            override fun querySuccess(json: String) { sent = true }
            override fun queryError(msg: String) = fail(msg)
        })
        waitFor("sms") { sent }
        var done = false
        AccountManager.getInstance().loginWithPhone(phone, server.lastSmsCode(phone), object : AccountManager.QueryCallback {
            override fun querySuccess(json: String) { done = true }
            override fun queryError(msg: String) = fail(msg)
        })
        waitFor("login") { done }
    }

    /** Runs [block] with the backend's GET answer for [path] changed by [change]; other GETs pass through. */
    fun withAnswer(path: String, change: (String) -> String, block: () -> Unit) {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val asked = ex.requestURI.path.removePrefix("/")
            val real = URL(server.baseUrl() + asked).readText()
            val bytes = (if (asked == path) change(real) else real).toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        try {
            Backend.baseUrl = "http://127.0.0.1:${http.address.port}/"
            block()
        } finally {
            http.stop(0)
        }
    }

    /** WeChat as its SDK checks it (Tencent's signature), with its pay entry, launcher and image share screen. */
    fun installWeChat() {
        val wx = "com.tencent.mm"
        val pm = shadowOf(App.appContext.packageManager)
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        val app = ApplicationInfo().apply {
            packageName = wx
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$wx.PayEntry") }
        }
        pm.installPackage(PackageInfo().apply { packageName = wx; applicationInfo = app; signatures = arrayOf(Signature(sig)) })
        for ((name, filter) in listOf(
            "LauncherUI" to IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            "ShareImgUI" to IntentFilter(Intent.ACTION_SEND, "image/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })) {
            val c = ComponentName(wx, "$wx.ui.$name")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, filter)
        }
    }
}
