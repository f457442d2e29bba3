package com.netease.nimlib.sdk;

import java.io.Serializable;

/** Stand-in for the NetEase NIM SDK's NimStrings: notification texts, each formatted with the sender. */
public class NimStrings implements Serializable {
    public String status_bar_image_message = "%s 发来一张图片";
    public String status_bar_audio_message = "%s 发来一段语音";
    public String status_bar_video_message = "%s 发来一段视频";
    public String status_bar_file_message = "%s 发来一个文件";
    public String status_bar_location_message = "%s 发来一个位置";
    public String status_bar_custom_message = "%s 发来一条消息";
    public String status_bar_avchat_message = "%s 发来一个通话请求";
    public String status_bar_unsupported_message = "%s 发来一条暂不支持的消息";
}
