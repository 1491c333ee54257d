package com.welrerel.gushi.utils

import android.content.Context

object VersionUtils {
    @JvmStatic
    fun getVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}
