/*
 * WeChat destinations; WeChatShare sends WE_CHAT to a session and others to the timeline.
 */
package unnamed;

public enum ShareTarget {
    WE_CHAT,
    WE_CHAT_MOMENT,
}
