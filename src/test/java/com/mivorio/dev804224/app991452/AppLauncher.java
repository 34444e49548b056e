/*
 * Robolectric helpers that open YouTubeActivity on a URL, run the load service it starts on the
 * test thread, wait for the list to fill, and read its rows and refresh state; YouTubeActivityTest
 * imports them statically. The start test prints what opening the given feed shows and saves the
 * drawn screen to target/screen.png.
 */
package com.mivorio.dev804224.app991452;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The host's part in a start: mvn test -Dtest=AppLauncher -Dfeed.url=URL */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	static ActivityController<YouTubeActivity> open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class).putExtra("URL", url);
		// setup drives the activity to the resumed state, then idling the main looper runs
		// whatever it posted.
		ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static boolean runService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null) {
			// Runs the next requested service start synchronously; the method returns false when
			// the activity started none.
			Robolectric.buildIntentService(YouTubeService.class, intent).create().handleIntent();
		}
		return intent != null;
	}

	/** Idles the main looper until the condition holds: the loader works on another thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; the method returns even if the
		// condition never held, leaving the caller's assertions to fail.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static RecyclerView list(YouTubeActivity activity) {
		// The list is appended after the feed layout's own views, so index 1 assumes exactly one
		// view comes before it.
		return (RecyclerView) activity.<ViewGroup>findViewById(R.id.feed).getChildAt(1);
	}

	static String row(YouTubeActivity activity, int index) {
		return ((TextView) list(activity).getChildAt(index)).getText().toString();
	}

	static boolean refreshing(YouTubeActivity activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	@Test
	public void start() throws Exception {
		YouTubeActivity activity = open(System.getProperty("feed.url", "")).get();
		boolean loading = runService();
		// With no load started nothing will fill the list, so the wait ends at once.
		waitFor(() -> !loading || list(activity).getChildCount() > 0);
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			System.out.println("Row: " + row(activity, i));
		}
		System.out.println("Refresh indicator showing: " + refreshing(activity));
		View decor = activity.getWindow().getDecorView();
		// Native graphics mode makes this draw real pixels for the saved PNG.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
