/*
 * Reads the channel_type integer from the app's default shared preferences, giving 0 when none is
 * stored.
 */
package com.mivorio.dev804224.app991452;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ActivitySettings {

	public static int getChannelType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("channel_type", 0);
	}

}
