/*
 * Supplies the feed url from the URL extra, else the built-in one, and deletes the stored videos
 * of the channel with that link.
 */
package com.mivorio.dev804224.app991452;

public class YouTubeActivity extends YouTubeActivityBase {

	@Override
	protected String getFeedUrl() {
		String url = getIntent().getStringExtra("URL");
		return url != null ? url : getString(R.string.feed_url);
	}

	@Override
	protected void clearFeedState() {
	}

	@Override
	protected void clearOldItems() {
		getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI,
				"channel_id IN (SELECT _id FROM channels WHERE link=?)", new String[] {getFeedUrl()});
	}

}
