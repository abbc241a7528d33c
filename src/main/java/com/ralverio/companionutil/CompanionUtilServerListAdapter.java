/*
 * Binds each CompanionUtilServerData to a row of the layout given by id, reusing recycled rows.
 * Views and strings are found by resource name at runtime, so the app's resources must declare
 * those names.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the console list: each console's name and what it runs.
 */
public class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	private final int mLayoutId;

	public CompanionUtilServerListAdapter(Context context, int layoutId, ArrayList<CompanionUtilServerData> items) {
		super(context, layoutId, items);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		View v = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(mLayoutId, parent, false);
		CompanionUtilServerData item = getItem(position);

		// getIdentifier looks the id up by name in the app's own package.
		TextView name = (TextView) v.findViewById(context.getResources().getIdentifier("com_ralverio_companionutil_id_column_name", "id", context.getPackageName()));
		name.setText(item.getName());

		// A console in rest mode says so; a running one shows the title it runs, if any.
		TextView running = (TextView) v.findViewById(context.getResources().getIdentifier("com_ralverio_companionutil_id_column_running_text", "id", context.getPackageName()));
		// Status 2 is rest mode, which shows a fixed string instead of any app name.
		if (item.getStatus() == 2) {
			running.setText(context.getResources().getIdentifier("com_ralverio_companionutil_msg_comp_rest", "string", context.getPackageName()));
		} else {
			// A null name clears the text, because a recycled row may still show an earlier
			// console's app.
			running.setText(item.getRunningAppName() == null ? "" : item.getRunningAppName());
		}
		return v;
	}
}
