/*
 * Receives the outcome that WechatHelper builds from each WeChat auth answer.
 */
package unnamed

interface WechatLoginCallback {
    fun onResult(result: WechatLoginResult?)
}
