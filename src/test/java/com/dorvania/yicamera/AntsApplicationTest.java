/*
 * Opens two screens and then feeds AntsApplication two configuration changes. A country change
 * within the same language must leave both screens open. A language change must finish both
 * screens and call System.exit. A temporary SecurityManager turns that exit into an exception,
 * which the test records, and the finally block removes the manager again.
 */
package com.dorvania.yicamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;

import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.activity.login.UserRegisterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.Locale;

/** The process as started; a change of the system language closes every screen and ends it. */
public class AntsApplicationTest extends ScreenTest {

    /** Stands for the process end that System.exit would be, so the test JVM goes on. */
    private static final class ExitCalled extends SecurityException {
    }

    @Test
    @SuppressWarnings("removal")
    public void languageChangeClosesAllScreensButACountryChangeDoesNot() {
        Activity login = open(LoginPlatformInternationalActivity.class);
        Activity register = open(UserRegisterActivity.class);
        AntsApplication app = (AntsApplication) RuntimeEnvironment.getApplication();
        Locale started = Locale.getDefault();

        Configuration sameLanguage = new Configuration(app.getResources().getConfiguration());
        // NZ serves only as a country that differs from the start; the language stays the same.
        sameLanguage.setLocale(new Locale(started.getLanguage(), "NZ"));
        app.onConfigurationChanged(sameLanguage);
        assertFalse(login.isFinishing() || register.isFinishing());

        // A one-element array lets the anonymous SecurityManager set the flag, because captured
        // locals must be effectively final.
        boolean[] exited = new boolean[1];
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new ExitCalled();
            }
        });
        try {
            Configuration otherLanguage = new Configuration(app.getResources().getConfiguration());
            // German is chosen when the start language is French, so the new language always
            // differs.
            otherLanguage.setLocale(started.getLanguage().equals("fr") ? Locale.GERMAN : Locale.FRENCH);
            app.onConfigurationChanged(otherLanguage);
        } finally {
            // Restored in finally whatever onConfigurationChanged throws, so later tests run under
            // the earlier manager.
            System.setSecurityManager(before);
        }
        assertTrue(login.isFinishing() && register.isFinishing());
        assertTrue(exited[0]);
    }
}
