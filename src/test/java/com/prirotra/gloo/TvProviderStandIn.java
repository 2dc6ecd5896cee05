// Stand-in for the system's TV provider (the content provider on authority android.media.tv that Android TV keeps
// the channels of every TV input in; the host's part, not the app's). The start and the tests register it with
// Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY). It keeps channel rows in memory:
// insert into TvContract.Channels.CONTENT_URI gives content://android.media.tv/channel/<row id>; query, update and
// delete take that channel URI, or the table URI for every row.
package com.prirotra.gloo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The channel table of the TV provider: rows of column values under a row id (_id). */
public class TvProviderStandIn extends ContentProvider {

	private final Map<Long, ContentValues> channels = new TreeMap<Long, ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The rows a URI names: one channel, or all of them for the table URI; null for another table. */
	private synchronized List<Long> rows(Uri uri) {
		List<Long> ids = new ArrayList<Long>();
		if (uri.getPathSegments().isEmpty() || !TvContract.Channels.CONTENT_URI.getPath().equals("/" + uri.getPathSegments().get(0))) {
			return null;
		}
		if (uri.getPathSegments().size() == 1) {
			ids.addAll(channels.keySet());
		} else if (channels.containsKey(ContentUris.parseId(uri))) {
			ids.add(ContentUris.parseId(uri));
		}
		return ids;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (!TvContract.Channels.CONTENT_URI.equals(uri)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = nextId++;
		channels.put(id, new ContentValues(values));
		return ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Long> ids = rows(uri);
		if (ids == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (projection == null) {
			List<String> all = new ArrayList<String>();
			all.add(TvContract.Channels._ID);
			for (ContentValues v : channels.values()) {
				for (String k : v.keySet()) {
					if (!all.contains(k)) all.add(k);
				}
			}
			projection = all.toArray(new String[0]);
		}
		MatrixCursor c = new MatrixCursor(projection);
		for (long id : ids) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = TvContract.Channels._ID.equals(projection[i]) ? Long.valueOf(id) : channels.get(id).get(projection[i]);
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<Long> ids = rows(uri);
		if (ids == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		for (long id : ids) {
			channels.get(id).putAll(values);
		}
		return ids.size();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		List<Long> ids = rows(uri);
		if (ids == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		for (long id : ids) {
			channels.remove(id);
		}
		return ids.size();
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() > 1 ? TvContract.Channels.CONTENT_ITEM_TYPE : TvContract.Channels.CONTENT_TYPE;
	}
}
