/*
 * TextView whose constructor loads a typeface from a raw resource through KonotorPrefs and applies
 * it to its text.
 */
package com.tordemex.konotor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

/**
Text view that uses the bundled Roboto Light font
*/
public class KonotorTextView extends TextView{
	
	
	
	/**
	Constructor for the class
	*/
	public KonotorTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    try{
			Typeface font = KonotorPrefs.loadTypeface(context, R.raw.roboto_light);
			// A null result returns early, leaving the inherited default typeface unchanged.
			if(font==null)
				return;
			setTypeface(font);
	    	
	    }catch(Exception e){
	    	// Exceptions are logged and swallowed, so a font failure does not stop the view from
	    	// being constructed.
	    	CommonUtils.logException(e);
	    }
	}
	
	




}
