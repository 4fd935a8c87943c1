// Stand-in for Mob ShareSDK's WeChat friends platform (its name only).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
