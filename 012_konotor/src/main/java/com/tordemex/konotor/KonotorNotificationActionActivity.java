package com.tordemex.konotor;

import android.app.Activity;
import android.os.Bundle;

public class KonotorNotificationActionActivity extends Activity{

	private static String messageActionUrl;

	static {
		KonotorNotificationActionActivity.class.getName();
	}

	/**
	 * Throws before super.onCreate is called, so no instance of this activity ever finishes
	 * creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This class was built from source that did not compile, so it always fails here
		throw new Error("Unresolved compilation problems: \n\tmessageActionUrl cannot be resolved to a variable\n\tactionIntent cannot be resolved to a variable\n\tactionIntent cannot be resolved to a variable\n");
	}

}
