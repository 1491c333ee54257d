package com.welrerel.gushi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File

/**
 * WeChat helpers: installed check, saved QR check, share Uri, share image, open WeChat.
 */
object WeChatUtils {
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    fun isWeChatInstalled(ctx: Context): Boolean =
        WXAPIFactory.createWXAPI(ctx, APP_ID).isWXAppInstalled

    fun isQrcodeSaved(ctx: Context, path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        return file.exists() && file.length() > 0
    }

    fun getFileUri(path: String?, ctx: Context): Uri? {
        if (path.isNullOrEmpty()) return null
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(path))
    }

    fun shareImage(ctx: Context, path: String?, title: String, uri: Uri?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri ?: getFileUri(path, ctx))
        intent.putExtra(Intent.EXTRA_TITLE, title)
        intent.putExtra(Intent.EXTRA_TEXT, title)
        intent.setPackage(WECHAT_PACKAGE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(intent)
        }
    }

    fun openWeChat(ctx: Context) {
        val intent = ctx.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /**
     * True when s holds an emoji or pictograph: a symbol outside the BMP, or a code point of the
     * common emoji ranges (arrows, technical, misc symbols, dingbats, joiner, variation selector).
     */
    fun containsEmoji(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (isEmoji(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    private fun isEmoji(cp: Int): Boolean =
        (cp > 0xFFFF && !Character.isLetterOrDigit(cp)) ||
            cp in 0x2190..0x21FF || cp in 0x2300..0x23FF || cp in 0x2600..0x27BF ||
            cp in 0x2B00..0x2BFF || cp == 0x200D || cp == 0x20E3 || cp == 0xFE0F ||
            cp == 0x00A9 || cp == 0x00AE || cp == 0x3030 || cp == 0x303D
}
