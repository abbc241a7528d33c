/*
 * Supplies one row per discovered server, reusing a recycled row view when one is passed in. Each
 * row shows the server name and, when present, its running app name. That name turns red only when
 * the server reports a connectable game whose title ID equals the one given to the constructor.
 * Rows are read by position from the same list that is handed to the superclass.
 */
package com.ralverio.sample.companionutil.basic;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilServerData;

import java.util.ArrayList;

/**
 * Lists discovered servers and shows each one's running title in red when its connectable title ID
 * equals the title ID given to the constructor.
 */
public class DiscoverListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	private ArrayList<CompanionUtilServerData> mItems;
	private LayoutInflater mInflater;
	/**
	 * Must be non-null: equals is called on it for every connectable item.
	 */
	private String mNpTitleId;

	DiscoverListAdapter(Context context, int textViewResourceId,
			ArrayList<CompanionUtilServerData> items, String npTitleId) {
		super(context, textViewResourceId, items);

		mItems = items;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mNpTitleId = npTitleId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (null == v) {
			// Inflates a new row only when there is no recycled view to reuse.
			v = mInflater.inflate(R.layout.layout_column, null);
		}
		/* 処理済みのListItemをリストから取得します。 */
		CompanionUtilServerData item = mItems.get(position);

		if (null != item) {
			/* 生成されたViewにListItem毎のテキストをセットします。 */
			TextView name = (TextView) v.findViewById(R.id.column_name);
			name.setText(item.getName());

			TextView status = (TextView) v.findViewById(R.id.column_game_name);
			// Text and colour are reset because views are recycled; without this a reused row
			// could keep a previous server's title or red colour.
			status.setText("");
			status.setTextColor(Color.BLACK);

			String title = item.getRunningAppName();
			if (title != null) {
				status.setText(title);

				/* 起動ゲームがアダプターに指定されたゲームと一致するか判断し、一致した場合は文字色を赤く */
				if (item.isConnectableGame()) {
					// Calling equals on mNpTitleId means a null title ID from the server gives
					// false rather than an exception.
					if (mNpTitleId.equals(item.getConnectableGameNpTitleId()) == true) {
						status.setTextColor(Color.RED);
					}
				}
			}
		}
		return v;
	}
}
