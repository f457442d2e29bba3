package unnamed;

/**
 * 当前音乐来源枚举
 */
public enum PlaySource {
    /**
     * Only SHARE changes MusicPlayer's behaviour: a timed pause and a separate pending seek.
     */
    MAIN,           // 首页推荐音乐
    SHARE,          // 分享进入的音乐
    COLLECT,        // 收藏进来的
    UPLOAD,         // 我的上传
    PUSH,           // 跳转进来的
    RECOMMEND,      // 推荐播放页面
    DISCOVER,       // 发现音乐
    MAIN_PLAYER,    // 首页底部播放器
    PLAYER          // 播放器面板
}
