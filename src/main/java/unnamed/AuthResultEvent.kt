package unnamed

/**
 * WeChat's answer to a login request, as WXEntryActivity receives it.
 */
class AuthResultEvent(val errorCode: Int, val code: String?, val state: String?, val transaction: String?)
