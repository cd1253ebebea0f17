package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

/** Local settings service. Keeps string settings on the device across restarts. */
public final class LocalSettingsService {

	private final SharedPreferences preferences;

	// constructor
	public LocalSettingsService(final Context context) {
		this.preferences = context.getSharedPreferences("mymeter", Context.MODE_PRIVATE);
	}

	// methods
	public final String get(final String key) {
		return this.preferences.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public final void put(final String key, final String value) {
		if (value == null) {
			this.preferences.edit().remove(key).commit();
		} else {
			this.preferences.edit().putString(key, value).commit();
		}
	}
}
