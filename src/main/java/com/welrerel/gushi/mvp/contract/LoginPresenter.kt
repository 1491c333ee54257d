/*
 * start must run before loginWithWeChat, which needs the WeChat API that start creates.
 */
package com.welrerel.gushi.mvp.contract

interface LoginPresenter {
    fun start()
    fun loginWithWeChat()
}
