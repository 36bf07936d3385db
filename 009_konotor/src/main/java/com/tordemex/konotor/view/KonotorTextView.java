/*
 * A TextView, built from layout attributes, tries to apply a font loaded from a raw resource and
 * keeps the default font when loading yields null.
 */
package com.tordemex.konotor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

public class KonotorTextView extends TextView {

	public KonotorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        try {
			Typeface typeface;
			
			if((typeface = KonotorPrefs.loadTypeface(context, R.raw.roboto_light)) != null )
				setTypeface(typeface);

		}catch (Exception e) {
			// The exception is logged and swallowed, so a font loading error does not abort
			// building the view.
			CommonUtils.logException(e);
		}
	}
}
