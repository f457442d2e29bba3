// Stand-in for the old (4.x) Weibo SDK's TextObject: the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
}
