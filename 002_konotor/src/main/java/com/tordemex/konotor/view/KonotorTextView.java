package com.tordemex.konotor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordemex.konotor.access.K;
import com.tordemex.konotor.util.ErrorLogger;
import com.tordemex.konotor.util.KonotorServices;

public class KonotorTextView extends TextView {

    /**
     * Sole constructor.
     * @param context - View context.
     * @param attrs - XML attribute set.
     */
    public KonotorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any failure loading the font is logged and swallowed, so the view still inflates with
        // its default typeface.
        try {
            Typeface tf = KonotorServices.getTypeface(context, K.raw.roboto_light);
            // A null result leaves the inherited typeface unchanged.
            if (tf == null)
                return;
            setTypeface(tf);
        }
        catch (Exception e){
            ErrorLogger.logException(e);
        }
    }
}
