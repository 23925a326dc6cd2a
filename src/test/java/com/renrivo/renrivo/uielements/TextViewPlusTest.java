package com.renrivo.renrivo.uielements;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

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
    public void takesItsFontFromTheLayoutAttribute() {
        Typeface plain = new TextViewPlus(context).getTypeface();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "fonts/Jura-Light.ttf").build();

        assertNotSame(plain, new TextViewPlus(context, attrs).getTypeface());
    }

    @Test
    public void keepsItsTypefaceWhenTheFontIsMissing() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, "fonts/none.ttf").build();
        TextViewPlus view = new TextViewPlus(context, attrs);
        Typeface before = view.getTypeface();

        assertFalse(view.loadTypeface(context, "fonts/none.ttf"));
        assertSame(before, view.getTypeface());
    }
}
