/*
 * Type numbers that CustomAttachParser switches on to pick an attachment class.
 */
package uikit.attachs;

/**
 * 自定义消息类型，应具有唯一的type，值从1开始递增
 */
public interface CustomAttachmentType {
    int Guess = 1;
    int SnapChat = 2;
    int Sticker = 3;
    int RTS = 4;
}
