/*
 * A TextView that, when inflated from XML, loads a light typeface from a raw resource and applies
 * it, keeping the default face if loading returns null.
 */
package com.tordemex.konotor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

public class KonotorTextView extends TextView {

    /**
     * Sole constructor.
     * @param context - View context.
     * @param attrs - XML attribute set.
     */
    public KonotorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Typeface tf = KonotorPrefs.loadTypeface(context, R.raw.roboto_light);
            if (tf == null)
                return;
            setTypeface(tf);
        }
        catch (Exception e){
            // Exceptions from loading or applying the font are only logged, so construction still
            // completes with the default typeface.
            CommonUtils.logException(e);
        }
    }
}
