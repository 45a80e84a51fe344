/*
 * Checks ValidationUtils' password rules against fixed strings.
 */
package com.dorvania.yicamera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationUtilsTest {

    @Test
    public void passwordRulesOfTheRegistrationForms() {
        assertTrue(ValidationUtils.isStrongPassword("Camera#2024"));
        assertFalse(ValidationUtils.isStrongPassword("onlylowercase"));
        // Mixes both cases, a digit and a symbol, yet is still rejected at four characters.
        assertFalse(ValidationUtils.isStrongPassword("Ab1#"));
        // Both strings hold letters and digits, yet the strength check returns -1 for each.
        assertEquals(-1, ValidationUtils.getPasswordStrength("myadmin99"));
        assertEquals(-1, ValidationUtils.getPasswordStrength("xabcd9"));
    }
}
