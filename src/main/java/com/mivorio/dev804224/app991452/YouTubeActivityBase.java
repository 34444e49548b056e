/*
 * Base activity for a feed list. It makes sure a channel row exists for the subclass's feed URL,
 * decides whether that channel is stale, and if so starts YouTubeService and listens for its
 * broadcasts. loadFeed runs from onCreate, onResume and the refresh menu item. A response receiver
 * registered for each load marks the load as in flight, and the completion broadcast stores the
 * new last_update and hides the refresh indicator. Items are read through a CursorLoader filtered
 * by the channel id that loadFeed sets.
 */
package com.mivorio.dev804224.app991452;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {

	protected abstract String getFeedUrl();
	protected abstract void clearFeedState();
	protected abstract void clearOldItems();
	private String feedUrl;
	/**
	 * -1 means unset, and onCreate then reads the type from ActivitySettings; any other value
	 * present when onCreate runs is kept.
	 */
	int channelType = -1;
	/**
	 * Stays -1 until loadFeed finds the channel row; it is used in the loader selection and in the
	 * last_update writes.
	 */
	private long channelId = -1;
    @Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			// Id 1 is the only loader this activity starts, and it is started in onCreate.
			case 1:
				// The asynchronous load is complete and the data
				// is now available for use.
				swapCursor(cursor);
				break;
		}
	}
    private boolean refreshPending;
    private MenuItem refreshItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Both receivers compare broadcast URLs against this instance's feedUrl.
		feedUrl = getFeedUrl();

        if (channelType == -1) {
            channelType = ActivitySettings.getChannelType(this);
        }

		registerStartReceiver();

		// Runs before initLoader so that channelId is already set when onCreateLoader builds its
		// selection.
		loadFeed(false, false);

		// Without a feed URL no loader starts and loadFeed does nothing, so the list stays empty.
		if (feedUrl != null && ! feedUrl.equals("")) {
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle params) {
		// Define the columns to return
		String[] projection = {
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"
		};
		String channelSelection = "";
		String[] channelArgs = { Long.toString(channelId) };
		channelSelection += "channel_id" + " = ?";
		final String CHANNELS_KEY = "com.mivorio.dev804224.app991452.YouTubeRefreshDates";
		SharedPreferences settings = getSharedPreferences(CHANNELS_KEY, MODE_PRIVATE);
		String lastUpdate = null;
		if (settings != null) {
			// The per-channel date is stored as text under the channel id, in a preferences file
			// separate from the channel table.
			lastUpdate = settings.getString(channelArgs[0], null);
		}
		// With a stored date, only items updated on or after it are listed. Example: channelId 7
		// with a saved date d gives "channel_id = ? AND last_update >= ?" with arguments {"7", d}.
		if (lastUpdate != null) {
			channelSelection += " AND " + "last_update" + " >= ?";
			channelArgs = new String[]{channelArgs[0], lastUpdate};
		}
		return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, channelSelection, channelArgs, null);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		swapCursor(null);
	}

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	private YouTubeStartReceiver startReceiver;

	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter initialFilter = new IntentFilter(
					"com.mivorio.dev804224.app991452.intent.action.FEED_STARTING");
			initialFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, initialFilter);
		}
	}

	public final void refreshFeed() {
		loadFeed(true, false);
	}

    public final void loadFeed(boolean force, boolean bottom) {
        // A non-null responseReceiver means a load is already in flight, so repeated calls from
        // onResume or the menu don't start a second service run.
        if (responseReceiver == null && feedUrl != null && ! feedUrl.equals("")) {
            boolean reload = false;
            ContentResolver resolver = getContentResolver();

            // Insert the channel to ensure it exists
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // The returned row URI ends with the channel's id, which parseId extracts below.
            Uri channelUri = resolver.insert(FeedContract.ChannelsTable.CONTENT_URI, values);

            String currentDate = DateUtils.getCurrentDate();
            Cursor cursor = resolver.query(channelUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {

                channelId = ContentUris.parseId(channelUri);

                if (force) {
                    reload = true;
                } else {
                    String lastUpdate = cursor.getString(
                            cursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate == null || lastUpdate.equals("")) {
                        reload = true;
                    } else {
                        Date lastUpdateDate = DateUtils.parseDate(lastUpdate);
                        if (lastUpdateDate == null) {
                            reload = true;
                        } else {
                            // Stale rule: reload once the current time is past last_update plus
                            // five minutes. Example: updated at 10:00 and now 10:07 gives 10:05
                            // before 10:07, so compareTo is negative and the feed reloads; at
                            // 10:03 it does not. If either date can't be parsed, result stays -1
                            // and the feed reloads.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastUpdateDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date updateDate = cal.getTime();
                            Date currentDateTime = DateUtils.parseDate(currentDate);
                            int result = -1;
                            if (updateDate != null && currentDateTime != null) {
                                result = updateDate.compareTo(currentDateTime);
                            }
                            if (result < 0) {
                                reload = true;
                            }
                        }
                    }
                }
                cursor.close();
            }

            // If the channel query returns no row, reload stays false and nothing is started.
            if (reload) {
                if (! force) {
                    // Only clear old items if not doing a full refresh
                    clearOldItems();
                }

                // Start receiver to pick up event as feed load is processed
                IntentFilter initialFilter = new IntentFilter(
                        "com.mivorio.dev804224.app991452.intent.action.FEED_PROCESSED");
                initialFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, initialFilter);

                values = new ContentValues();
                // last_update stays blank while the service runs. A load cut short, for example by
                // onPause stopping the service, therefore counts as stale on the next non-forced
                // call.
                values.put("last_update", "");
                resolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});

                // Process feed
                Intent i = new Intent(this, YouTubeService.class);
                i.putExtra("URL", feedUrl);
                i.putExtra("CHANNEL_ID", channelId);
                // NEXT_PAGE carries the bottom flag, while REMOVE_ITEMS_NOT_IN_FEED is set on
                // every load.
                i.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                i.putExtra("NEXT_PAGE", bottom);
                startService(i);
            } else if (responseReceiver != null) {
                unregisterResponseReceiver();
            }
        }
    }

	private YouTubeResponseReceiver responseReceiver;

	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			// Broadcasts carry the feed URL, so starts for other feeds are ignored.
			if (url != null && url.equals(feedUrl)) {
				showRefreshing();
			}
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.mivorio.dev804224.app991452.intent.action.FEED_STARTING")) {
				showRefreshing();
				return;
			}

			if (url != null && url.equals(feedUrl)) {
				if (starting) {
					showRefreshing();
				} else {
					hideRefreshing();
					unregisterResponseReceiver();

					// Save last update timestamp
					ContentValues values = new ContentValues();
					values.put("last_update", DateUtils.getCurrentDate());
					getContentResolver().update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});
				}
			}
		}
	}

	/**
	 * refreshPending holds a show request made before the menu exists, and onCreateOptionsMenu
	 * replays it.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			// Menu not created yet: show the indicator once it is
			refreshPending = true;
		}
	}
	protected final void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Every hide also resets the subclass's feed state, including the hide called from
		// onPause.
		clearFeedState();
		refreshPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
       switch (item.getItemId()) {
          case R.id.refresh:
			  // A forced load skips the staleness check and clearOldItems, but it is still ignored
			  // while another load is in flight.
			  loadFeed(true, false);
             return true;
          default:
             return super.onOptionsItemSelected(item);
       }
    }

    @Override
    public void onStart() {
       super.onStart();
    }

    @Override
    public void onStop() {
       super.onStop();
    }

   /**
    * This is automatically called through the lifecycle of the activity
    */
    @Override
    public void onResume() {
       super.onResume();
		// Re-registers what onPause removed. The null check in registerStartReceiver keeps the
		// receiver from registering twice right after onCreate.
		registerStartReceiver();
		loadFeed(false, false);
    }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

    @Override
    public void onDestroy() {
       super.onDestroy();
    }

   /**
    * This is automatically called through the lifecycle of the activity
    */
    @Override
    public void onPause() {
       super.onPause();
       if (startReceiver != null) {
          unregisterReceiver(startReceiver);
          startReceiver = null;
       }
		unregisterResponseReceiver();
		hideRefreshing();
		// The service is stopped together with its receivers, so no completion broadcast is
		// handled for a load that was still running.
		stopService(new Intent(this, YouTubeService.class));
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the content ad in the same layout that onCreate used.
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

}
