/*
 * Payment methods an order can use; PayManager sends the chosen constant's name as payType.
 */
package com.welrerel.gushi;

public enum PayType {
    WECHAT_PAY
}
