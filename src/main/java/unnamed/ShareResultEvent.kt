package unnamed

/**
 * WeChat's answer to a share: whether it went out.
 */
class ShareResultEvent(val isSuccess: Boolean)
