/*
 * Checks how the app's shared Gson instance reads store model JSON. Panel accepts sizes given as
 * strings or numbers and derives an aspect ratio from them, falling back to 0 when a size is
 * missing or not a number. ExternalButton equality ignores the case of its URL, so a HashSet holds
 * both forms as one element.
 */
package com.valnomex.whitelabel.managers.store.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import unnamed.StringUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PanelParsingTest {

    @Test
    public void numbersGivenAsStringsGiveTheAspectRatio() {
        Panel panel = StringUtils.getGson().fromJson("{\"url\":\"http://x/p.jpg\",\"width\":\"200\",\"height\":100}", Panel.class);
        assertEquals("http://x/p.jpg", panel.getUrl());
        // Worked example: a width of "200" and a height of 100 give 100 / 200 = 0.5, so the ratio
        // is height over width.
        assertEquals(0.5f, panel.getAspectRatio(), 0f);
    }

    @Test
    public void aMissingOrBadSizeGivesNoRatio() {
        // An empty width string yields ratio 0 rather than an exception.
        assertEquals(0f, StringUtils.getGson().fromJson("{\"url\":\"u\",\"width\":\"\"}", Panel.class).getAspectRatio(), 0f);
        // A non-numeric width with no url field still parses, and the url stays null.
        assertNull(StringUtils.getGson().fromJson("{\"width\":\"abc\"}", Panel.class).getUrl());
    }

    @Test
    public void buttonsWithUrlsDifferingInCaseAreOneInAHashSet() {
        ExternalButton lower = StringUtils.getGson().fromJson("{\"url\":\"https://x/a\",\"button_text\":\"A\"}", ExternalButton.class);
        ExternalButton upper = StringUtils.getGson().fromJson("{\"url\":\"HTTPS://X/A\",\"button_text\":\"A\"}", ExternalButton.class);
        assertEquals(lower, upper);
        assertTrue(new HashSet<>(Arrays.asList(lower)).contains(upper));
    }
}
