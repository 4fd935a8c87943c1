// Stand-in for Mob ShareSDK's WeChat moments platform (its name only).
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
