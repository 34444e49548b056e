/*
 * Content uris for the provider's two tables; the path segment after the authority, channels or
 * items, is the table name FeedProvider works on.
 */
package com.mivorio.dev804224.app991452;

import android.net.Uri;

public final class FeedContract {

	public static final String AUTHORITY = "com.mivorio.dev804224.app991452.feed";

	public static final class ChannelsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	public static final class ItemsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
	}

}
