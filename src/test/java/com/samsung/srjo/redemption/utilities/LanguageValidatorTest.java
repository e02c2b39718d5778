/*
 * Checks under Robolectric that the app's resources load and that LanguageValidator lowercases,
 * trims and collapses spaces, folds some Arabic letter forms, and returns null for blank input. It
 * also checks that mixed Latin and Arabic text counts as Arabic, while digits alone count as
 * English.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The query normalization that search rests on, run under Robolectric with the app's resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageValidatorTest {

    @Test
    public void normalizesQueriesOfBothScripts() {
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that Robolectric loaded the app's own resources before the validator runs.
        assertEquals("Redemption", context.getString(com.samsung.srjo.redemption.R.string.app_name));

        assertEquals("hello world", LanguageValidator.normalizeQuery("  Hello   World "));
        // Alef with hamza above becomes plain alef, and teh marbuta becomes heh; beh stays as it
        // is.
        assertEquals("\u0627\u0628\u0647", LanguageValidator.normalizeQuery("\u0623\u0628\u0629"));
        assertNull(LanguageValidator.normalizeQuery("   "));
        assertEquals(LanguageValidator.ARABIC, LanguageValidator.getStringLanguage("abc \u0628"));
        assertEquals(LanguageValidator.ENGLISH, LanguageValidator.getStringLanguage("123"));
    }
}
