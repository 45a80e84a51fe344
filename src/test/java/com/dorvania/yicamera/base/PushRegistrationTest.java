/*
 * Signs in two users in turn, each in a different region set through RegionHelper, and opens
 * MainActivity after each. With SEA, the user's name must be bound both as alias and as user
 * account. After switching to USA and the second user, no alias may remain and the only account is
 * the name prefixed with usa_. The first user's bindings are therefore gone.
 */
package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The main screen binds the phone's push registration to the signed-in account. */
public class PushRegistrationTest extends ScreenTest {

    @Test
    public void theMainScreenBindsTheAliasAndAccountOfTheUserAndDropsThoseOfTheLastOne() {
        Application app = RuntimeEnvironment.getApplication();
        RegionHelper.setCountry("SEA");
        String first = signIn("13800010201").getUserName();
        open(MainActivity.class);
        // Whole lists are compared, so any leftover alias or account fails the check.
        assertEquals(Collections.singletonList(first), MiPushClient.getAllAlias(app));
        assertEquals(Collections.singletonList(first), MiPushClient.getAllUserAccount(app));

        // Another user on the same phone, in a region where pushes go by account alone.
        RegionHelper.setCountry("USA");
        String second = signIn("13800010202").getUserName();
        open(MainActivity.class);
        assertEquals(Collections.emptyList(), MiPushClient.getAllAlias(app));
        // A user named 42, for example, would be bound as usa_42.
        assertEquals(Arrays.asList("usa_" + second), MiPushClient.getAllUserAccount(app));
    }
}
