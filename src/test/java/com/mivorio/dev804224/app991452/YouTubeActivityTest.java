/*
 * Robolectric tests of the feed screen, the load service and the provider working together on a
 * local feed.xml with two videos, v1 and v2. Tests seed channel and item rows through the content
 * resolver and open the activity with AppLauncher's helpers. They drive the started service by
 * hand, then check the stored rows, the list's rows, the refresh indicator, and the receivers and
 * services the activity registers and stops.
 */
package com.mivorio.dev804224.app991452;

import static com.mivorio.dev804224.app991452.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivorio.dev804224.app991452.FeedContract.ChannelsTable;
import com.mivorio.dev804224.app991452.FeedContract.ItemsTable;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

	private final String url = getClass().getResource("/feed.xml").toString();
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Last-update value minutesAgo before now, in the stored format; for 6 it is 360000 ms
	 * earlier, computed in long.
	 */
	private static ContentValues lastUpdate(int minutesAgo) {
		ContentValues values = new ContentValues();
		values.put("last_update", new SimpleDateFormat(DateUtils.FORMAT, Locale.US)
				.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		return values;
	}

	/**
	 * Adds a channel for the test feed with that age and one stored item, video old titled Old,
	 * and returns the channel's _id.
	 */
	private long storeChannel(int minutesAgo) {
		ContentValues values = lastUpdate(minutesAgo);
		values.put("link", url);
		long id = ContentUris.parseId(resolver.insert(ChannelsTable.CONTENT_URI, values));
		storeItem(id, "old");
		return id;
	}

	private void storeItem(long channelId, String videoId) {
		ContentValues values = new ContentValues();
		values.put("channel_id", channelId);
		values.put("video_id", videoId);
		values.put("title", "Old");
		resolver.insert(ItemsTable.CONTENT_URI, values);
	}

	/**
	 * column goes straight into the projection, so it may be an SQL expression; rows come back in
	 * _id order.
	 */
	private List<String> column(Uri uri, String column, String selection) {
		List<String> values = new ArrayList<>();
		Cursor cursor = resolver.query(uri, new String[] {column}, selection, null, "_id");
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		return values;
	}

	private List<String> items(String column, String selection) {
		return column(ItemsTable.CONTENT_URI, column, selection);
	}

	private String storedLastUpdate(long channelId) {
		return column(ChannelsTable.CONTENT_URI, "last_update", "_id=" + channelId).get(0);
	}

	@Test
	public void opensWithStoredVideosAndAdAndEmptyUrlLoadsNothing() throws Exception {
		storeChannel(1);
		YouTubeActivity activity = open(url).get();
		// A channel loaded a minute ago is shown from the database.
		waitFor(() -> list(activity).getChildCount() == 1);
		assertEquals("Old", row(activity, 0));
		LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
		assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());

		// An empty URL extra is kept rather than replaced by the built-in feed, and no load
		// starts.
		open("");
		assertNull(application.getNextStartedService());
	}

	@Test
	public void loadsNeverLoadedChannelOnOpen() {
		open(url);
		Intent service = application.getNextStartedService();
		assertEquals(url, service.getStringExtra("URL"));
		// The activity stores a never-loaded channel with an empty last_update before starting a
		// load that is not a next-page load, and it requests exactly one start.
		assertEquals("", storedLastUpdate(service.getLongExtra("CHANNEL_ID", -1)));
		assertTrue(service.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
		assertFalse(service.getBooleanExtra("NEXT_PAGE", true));
		assertNull(application.getNextStartedService());
	}

	@Test
	public void reloadsOnlyAfterFiveMinutes() {
		// Four minutes old is fresh: opening starts no load and keeps the stored video; at six a
		// load starts and the channel's stored videos are gone before the service even runs.
		long channelId = storeChannel(4);
		open(url);
		assertNull(application.getNextStartedService());
		assertEquals(List.of("Old"), items("title", null));

		resolver.update(ChannelsTable.CONTENT_URI, lastUpdate(6), "_id=" + channelId, null);
		open(url);
		assertNotNull(application.getNextStartedService());
		assertEquals(List.of(), items("title", null));
	}

	@Test
	public void loadStoresTheVideosAndTheListShowsThem() throws Exception {
		YouTubeActivity activity = open(url).get();
		assertTrue(runService());
		waitFor(() -> list(activity).getChildCount() == 2);
		assertEquals("First video", row(activity, 0));
		assertEquals("Second video", row(activity, 1));
		assertEquals(List.of("One 2026-12-01T10:00:00+00:00 http://localhost/v1.jpg"),
				items("description||' '||pubdate||' '||thumb", "video_id='v1'"));
	}

	@Test
	public void loadUpdatesKnownVideosAndRemovesOnlyThisChannelsOthers() {
		storeItem(1, "v1");
		storeItem(1, "gone");
		storeItem(2, "kept");
		Intent intent = new Intent().putExtra("URL", url).putExtra("CHANNEL_ID", 1L).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
		Robolectric.buildIntentService(YouTubeService.class, intent).create().handleIntent();
		// Rows in _id order: v1 keeps its row and takes the feed title, gone is deleted because
		// channel 1's feed lacks it, kept belongs to channel 2 and stays, and v2 is inserted last.
		assertEquals(List.of("v1 First video", "kept Old", "v2 Second video"), items("video_id||' '||title", null));
	}

	@Test
	public void unreadableFeedStillEndsTheLoad() {
		YouTubeActivity activity = open("file:///no/such/feed.xml").get();
		assertTrue(runService());
		shadowOf(Looper.getMainLooper()).idle();
		// Reading the missing file fails inside the service, yet its end broadcast still arrives
		// and turns the indicator off.
		assertFalse(refreshing(activity));
	}

	@Test
	public void refreshShowsIndicatorWhileTheForcedLoadRuns() {
		long channelId = storeChannel(1);
		String before = storedLastUpdate(channelId);
		YouTubeActivity activity = open(url).get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(List.of("Old"), items("title", null));
		// As on a device: the service runs apart from the main thread, which takes its broadcasts one by one.
		Intent intent = application.getNextStartedService();
		Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
		// The first queued task is the start broadcast, which shows the indicator; idling then
		// delivers the end broadcast, which hides it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(refreshing(activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refreshing(activity));
		assertTrue(storedLastUpdate(channelId).compareTo(before) > 0);
	}

	@Test
	public void pauseStopsTheLoadAndResumeReloads() {
		ActivityController<YouTubeActivity> controller = open(url);
		application.getNextStartedService();
		controller.pause();
		// Pausing stops the running load and unregisters all of the activity's receivers.
		assertNotNull(application.getNextStoppedService());
		assertTrue(application.getRegisteredReceivers().isEmpty());

		open("file:///other.xml").pause(); // a second feed screen comes and goes
		application.getNextStartedService();
		controller.resume();
		assertEquals(2, application.getRegisteredReceivers().size()); // start and response receivers
		// Resuming registers the receivers again and reloads this screen's own feed, not the one
		// the other screen used.
		assertEquals(url, application.getNextStartedService().getStringExtra("URL"));
	}

	@Test
	public void delayedAdLoadLoadsTheAdAgain() {
		LinearLayout ad = open(url).get().findViewById(R.id.contentAdLayout);
		Object first = ad.getChildAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MivorioRecyclerActivity.AD_DELAY_MILLIS));
		// After the delay the ad area holds a new view, so the delayed hook loaded the ad again.
		assertNotSame(first, ad.getChildAt(0));
	}

	@Test
	public void secondInsertOfAChannelReturnsItsRow() {
		ContentValues channel = lastUpdate(0);
		channel.put("link", url);
		// The second insert finds the stored link and returns the first row's uri instead of
		// making a new row.
		assertEquals(resolver.insert(ChannelsTable.CONTENT_URI, channel), resolver.insert(ChannelsTable.CONTENT_URI, channel));
	}

	@Test
	public void parseDateGivesNullForTextThatDoesNotParse() {
		assertNull(DateUtils.parseDate("yesterday"));
	}

}
