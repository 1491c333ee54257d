package com.welrerel.gushi.manager

import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The backend's address (the one setting) and a small OkHttp helper. Every answer is JSON with an
 * int `code` (200 = ok) and a `msg`; success gets the raw JSON, error gets (msg, code). Callbacks
 * run on OkHttp's thread. A network failure is reported as code NETWORK_ERROR.
 */
object Backend {
    const val NETWORK_ERROR = -1

    @JvmStatic
    var baseUrl: String = System.getProperty("gushi.backend.url", "http://localhost:8765/")!!
        set(value) {
            field = if (value.endsWith("/")) value else "$value/"
        }

    private val client = OkHttpClient()

    interface Callback {
        fun success(json: String)
        fun error(msg: String, code: Int)
    }

    /** POST path with the params form-encoded; a null value is sent as "". */
    fun post(path: String, params: Map<String, String?>, callback: Callback) {
        val body = FormBody.Builder()
        for ((k, v) in params) body.add(k, v ?: "")
        send(Request.Builder().url(baseUrl + path).post(body.build()).build(), callback)
    }

    fun get(path: String, callback: Callback) {
        send(Request.Builder().url(baseUrl + path).get().build(), callback)
    }

    private fun send(request: Request, callback: Callback) {
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.error("网络连接失败", NETWORK_ERROR)
            }

            override fun onResponse(call: Call, response: Response) {
                val json: String
                val code: Int
                val msg: String
                try {
                    json = response.use { it.body()!!.string() }
                    val obj = JsonParser.parseString(json).asJsonObject
                    code = obj.get("code")?.asInt ?: response.code()
                    msg = obj.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: ""
                } catch (e: Exception) {
                    callback.error("服务器异常", response.code())
                    return
                }
                if (code == 200) callback.success(json) else callback.error(msg, code)
            }
        })
    }
}
