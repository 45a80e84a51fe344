// Stand-in for the WeChat open SDK's com.tencent.mm.opensdk.modelbiz.JumpToBizProfile, which the
// served opensdk no longer has: a request that opens an official account's profile in WeChat
// (profileType 1: a hardware account). It is sent through the served IWXAPI.sendReq like any
// other BaseReq.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {

    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_JUMP_TO_BIZ_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(toUserName);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("jump_to_biz_profile_to_user_name", toUserName);
            bundle.putString("jump_to_biz_profile_ext_msg", extMsg);
            bundle.putInt("jump_to_biz_profile_profile_type", profileType);
        }
    }
}
