/*
 * Login outcome callbacks; LoginError gets a message for display, such as the WeChat-missing text.
 */
package com.welrerel.gushi.mvp.contract

interface LoginView {
    fun LoginSuccess(from: String, funName: String)
    fun LoginError(msg: String)
}
