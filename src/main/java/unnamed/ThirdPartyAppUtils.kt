/*
 * Install checks go through CommonUtils. Opening an app uses its launcher intent.
 */
package unnamed

import android.content.Context

/** Whether WeChat, QQ and Weibo are installed, and opening them (to post the saved video). */
object ThirdPartyAppUtils {

    private const val qq = "com.tencent.mobileqq"
    private const val weibo = "com.sina.weibo"

    fun isWeChatInstalled(context: Context) = CommonUtils.isWeChatInstalled(context)

    fun isQQInstalled(context: Context) = CommonUtils.isPackageInstalled(context, qq)

    fun isWeiboInstalled(context: Context) = CommonUtils.isPackageInstalled(context, weibo)

    fun openWeChat(context: Context) = open(context, "com.tencent.mm")

    fun openQQ(context: Context) = open(context, qq)

    fun openWeibo(context: Context) = open(context, weibo)

    private fun open(context: Context, pkg: String) {
        // When the package has no launch intent, for example because it is not installed, nothing
        // happens.
        context.packageManager.getLaunchIntentForPackage(pkg)?.let { context.startActivity(it) }
    }
}
