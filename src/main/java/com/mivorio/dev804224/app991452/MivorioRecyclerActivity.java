/*
 * Base screen that adds a vertical list to the feed layout and shows one text row per title in the
 * cursor handed to swapCursor. It calls onDelayedAdLoad once, three seconds after creation, on the
 * main thread.
 */
package com.mivorio.dev804224.app991452;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The ad area over a list of the titles in the cursor given to swapCursor. */
public abstract class MivorioRecyclerActivity extends FragmentActivity {

	static final long AD_DELAY_MILLIS = 3000;

	private Cursor cursor;

	/**
	 * Each row is the platform's one-line item layout, whose root is the TextView that
	 * onBindViewHolder casts; the cursor is repositioned for each bind, so it must hold a title
	 * column.
	 */
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			cursor.moveToPosition(position);
			((TextView) holder.itemView).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		}

		@Override
		public int getItemCount() {
			// Zero until swapCursor supplies a cursor.
			return cursor == null ? 0 : cursor.getCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed);
		// Built in code: the recyclerview AAR's R, which its XML needs, isn't on the class path.
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		((LinearLayout) findViewById(R.id.feed)).addView(list);
		new Handler().postDelayed(this::onDelayedAdLoad, AD_DELAY_MILLIS);
	}

	/**
	 * A null cursor empties the list; the previous cursor is not closed here.
	 */
	public void swapCursor(Cursor cursor) {
		this.cursor = cursor;
		adapter.notifyDataSetChanged();
	}

	public void onDelayedAdLoad() {
	}

}
