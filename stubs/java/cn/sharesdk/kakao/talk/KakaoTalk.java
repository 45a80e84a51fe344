// Stand-in for MobTech ShareSDK: cn.sharesdk.kakao.talk.KakaoTalk platform.
package cn.sharesdk.kakao.talk;

import cn.sharesdk.framework.Platform;

public class KakaoTalk extends Platform {
    public static final String NAME = "KakaoTalk";

    @Override
    public String getName() {
        return NAME;
    }
}
