/*
 * Checks that TextViewPlus applies the font named in its layout, here the login logo's
 * Jura-DemiBold, and that it keeps its typeface when the named asset cannot be loaded.
 */
package com.renrivo.renrivo.uielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renrivo.renrivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewPlusTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLoginLogoTakesItsFontFromTheLayout() {
        View login = LayoutInflater.from(context).inflate(R.layout.activity_login, null);
        Typeface logo = ((TextViewPlus) login.findViewById(R.id.logo)).getTypeface();
        Typeface demiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Jura-DemiBold.ttf");

        // The typefaces are compared by the family name that Robolectric records for each, not as
        // objects.
        assertEquals(shadowOf(demiBold).getFontDescription().getFamilyName(), shadowOf(logo).getFontDescription().getFamilyName());
    }

    @Test
    public void keepsItsTypefaceWhenTheFontIsMissing() {
        // The missing font is also passed through the customFont attribute, so constructing the
        // view must survive it before loadTypeface is called directly.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "fonts/none.ttf").build();
        TextViewPlus view = new TextViewPlus(context, attrs);
        Typeface before = view.getTypeface();

        assertFalse(view.loadTypeface(context, "fonts/none.ttf"));
        assertSame(before, view.getTypeface());
    }
}
