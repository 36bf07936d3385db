package com.tordemex.konotor.asynctask.util.bundle;

import android.os.Bundle;

/**
 * Builds the data bundle of the handler messages the reply listeners and the recorder send:
 * "kon_a" names the action and "kon_r" holds the result.
 */
public final class BundleFactory {

	private BundleFactory() {
	}

	/**
	 * ("kon_m_p", 1) means a message was stored and the list should refresh; ("kon_m_i_r", -1)
	 * means a recording was cancelled.
	 */
	public static Bundle create(String action, int result) {
		Bundle bundle = new Bundle();
		bundle.putString("kon_a", action);
		bundle.putInt("kon_r", result);
		return bundle;
	}
}
