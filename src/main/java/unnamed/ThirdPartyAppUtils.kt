package unnamed

import android.content.Context
import android.content.Intent

/** Whether WeChat, QQ and Weibo are installed, and opening them (to post the saved video). */
object ThirdPartyAppUtils {

    private const val qq = "com.tencent.mobileqq"
    private const val weibo = "com.sina.weibo"

    fun isWeChatInstalled(context: Context) = CommonUtils.isWeChatInstalled(context)

    fun isQQInstalled(context: Context) = launchIntent(context, qq) != null

    fun isWeiboInstalled(context: Context) = launchIntent(context, weibo) != null

    fun openWeChat(context: Context) = open(context, "com.tencent.mm")

    fun openQQ(context: Context) = open(context, qq)

    fun openWeibo(context: Context) = open(context, weibo)

    private fun launchIntent(context: Context, pkg: String): Intent? =
        context.packageManager.getLaunchIntentForPackage(pkg)

    private fun open(context: Context, pkg: String) {
        launchIntent(context, pkg)?.let { context.startActivity(it) }
    }
}
