package com.prirotra.gloo;

import android.app.Activity;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the share history list (HistoryActivity): subject, file name, sender and date of
 * each received share, as HistoryList.populateListView returns them.
 */
public class HistoryViewAdapter extends SimpleAdapter {

	public HistoryViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
		super(activity, list, R.layout.history_item,
				new String[] { HistoryActivity.SUBJECT_COLUMN, HistoryActivity.DATA_COLUMN,
						HistoryActivity.FROM_COLUMN, HistoryActivity.DATE_COLUMN },
				new int[] { R.id.history_subject, R.id.history_file, R.id.history_from, R.id.history_date });
	}
}
