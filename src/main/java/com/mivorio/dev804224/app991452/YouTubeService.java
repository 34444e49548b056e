/*
 * Handles each load request on the IntentService worker thread. It broadcasts FEED_STARTING,
 * streams the feed from the URL extra and upserts every entry as an item row of the given channel.
 * It can then delete that channel's rows whose video id the feed no longer lists, and it
 * broadcasts FEED_PROCESSED. Read and parse failures are caught and logged, so a failed read still
 * ends with FEED_PROCESSED.
 */
package com.mivorio.dev804224.app991452;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads a channel's Atom feed at URL and stores its videos under CHANNEL_ID, announcing start and end. */
public class YouTubeService extends IntentService {

	/**
	 * Prefix of both broadcast actions; receivers match FEED_STARTING and FEED_PROCESSED appended
	 * to it.
	 */
	private static final String ACTION = "com.mivorio.dev804224.app991452.intent.action.";

	public YouTubeService() {
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// Kept as text because it serves both as a selection argument and as the stored
		// channel_id; a missing extra gives -1.
		String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
		sendBroadcast(new Intent(ACTION + "FEED_STARTING").putExtra("URL", url));
		try (InputStream in = new URL(url).openStream()) {
			List<String> videoIds = storeItems(in, channelId);
			if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
				// The channel id goes first so the arguments line up with the SQL: for a feed of
				// v1 and v2 the args are [id, v1, v2] against channel_id=? AND video_id NOT IN
				// (?,?).
				videoIds.add(0, channelId);
				getContentResolver().delete(FeedContract.ItemsTable.CONTENT_URI, "channel_id=? AND video_id NOT IN ("
						+ TextUtils.join(",", Collections.nCopies(videoIds.size() - 1, "?")) + ")",
						videoIds.toArray(new String[0]));
			}
		} catch (IOException | XmlPullParserException e) {
			Log.w("YouTubeService", "Feed not read: " + url, e);
		}
		sendBroadcast(new Intent(ACTION + "FEED_PROCESSED").putExtra("URL", url));
	}

	/** Stores each entry's video, new or known; returns the feed's video ids. */
	private List<String> storeItems(InputStream in, String channelId) throws IOException, XmlPullParserException {
		ContentResolver resolver = getContentResolver();
		List<String> videoIds = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		// Off, so that names keep their prefixes: yt:videoId, media:thumbnail.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		ContentValues item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			// Tags outside an entry, such as the feed's own title, are ignored because item is
			// null there.
			if (event == XmlPullParser.START_TAG && "entry".equals(name)) {
				item = new ContentValues();
				item.put("channel_id", channelId);
			} else if (event == XmlPullParser.START_TAG && item != null) {
				switch (name) {
					// nextText reads up to the element's end tag, so the loop resumes after it.
					case "yt:videoId": item.put("video_id", parser.nextText()); break;
					case "title": item.put("title", parser.nextText()); break;
					case "published": item.put("pubdate", parser.nextText()); break;
					case "media:description": item.put("description", parser.nextText()); break;
					case "media:thumbnail": item.put("thumb", parser.getAttributeValue(null, "url")); break;
				}
			} else if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
				String videoId = item.getAsString("video_id");
				videoIds.add(videoId);
				item.put("last_update", DateUtils.getCurrentDate());
				// Updating first keeps a known video's row and _id; only when no row of this
				// channel has that id is it inserted.
				if (resolver.update(FeedContract.ItemsTable.CONTENT_URI, item, "channel_id=? AND video_id=?",
						new String[] {channelId, videoId}) == 0) {
					resolver.insert(FeedContract.ItemsTable.CONTENT_URI, item);
				}
				item = null;
			}
		}
		return videoIds;
	}

}
