package com.renrivo.renrivo.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.renrivo.renrivo.R;

/**
 * Extension of TextView which can set a custom font from its xml attributes.
 */
public class TextViewPlus extends AppCompatTextView {

    /**
     * The code-only constructor reads no attributes, so no custom font is applied until
     * loadTypeface is called.
     */
    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadFontFromAttributes(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadFontFromAttributes(context, attrs);
    }

    /**
     * The font name is read from the customFont attribute.
     */
    private void loadFontFromAttributes(Context context, AttributeSet attrs) {

        // Obtain a typed array of attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

        // Extract custom font from attributes
        String fontName = typedArray.getString(R.styleable.TextViewPlus_customFont);

        // fontName may be null when the attribute is absent; createFromAsset then throws, which
        // loadTypeface catches, so the view keeps its default typeface.
        loadTypeface(context, fontName);

        // Освобождаем память
        typedArray.recycle();
    }

    /**
     * Returns false and leaves the current typeface unchanged if the asset cannot be loaded; any
     * exception is logged rather than propagated.
     */
    public boolean loadTypeface(Context context, String fontName) {
        Typeface typeface;

        // Процесс загрузки шрифта
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (Exception e) {
            Log.e("TextView", "Unable to load typeface: " + e.getMessage());
            return false;
        }

        // Если все прошло удачно, устанавливаем шрифт
        setTypeface(typeface);
        return true;
    }
}
