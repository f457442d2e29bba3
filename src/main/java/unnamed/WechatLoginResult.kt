package unnamed

/**
 * The outcome of a WeChat login: WeChat's error code (0 is success) and the auth code.
 */
class WechatLoginResult(val errorCode: Int, val code: String?)
