// Stand-in for Tencent Bugly upgrade (Beta): com.tencent.bugly.beta.Beta. No upgrade server is
// reached, so a check finds no new version.
package com.tencent.bugly.beta;

public class Beta {

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
    }
}
