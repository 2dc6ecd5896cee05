/*
 * Declares a content provider with no storage of its own: delete and update report 0 rows,
 * getType, insert and query return null, and the three file-opening methods hand the call straight
 * to the ContentProvider base.
 */
package com.prirotra.gloo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;

/**
 * Minimal provider; file requests defer to ContentProvider and all other operations do nothing. 
 */
public class LiteContentProvider extends ContentProvider {

	/**
	 * The base openFile throws FileNotFoundException unless a subclass supplies files, and the
	 * base asset methods route through it, so all three paths end in that behaviour.
	 */
	@Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {


        return super.openFile(uri, mode);
    }
	@Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {


        return super.openAssetFile(uri, mode);
    }
	@Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts, @Nullable CancellationSignal signal) throws FileNotFoundException {


        return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
    }

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	/**
	 * By the documented contract, false reports that the provider was not loaded successfully; no
	 * setup runs here.
	 */
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
						@Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// Callers get a null cursor rather than an empty one and must handle that.
		return null;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
					  @Nullable String[] selectionArgs) {
		return 0;
	}

}
