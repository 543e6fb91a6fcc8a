/*
 * Searches the postal addresses in contacts for those whose display name contains a query, and
 * hands them to a callback as contact placemarks. As with the calendar loader, the constructor
 * starts a CursorLoader with this object as its listener. onLoadComplete converts the rows, calls
 * the callback once and releases the loader.
 */
package com.calvalio.CTPM.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.calvalio.CTPM.model.cpp.Placemark;

import java.util.ArrayList;
import java.util.List;

public class ContactsAddressLoader implements Loader.OnLoadCompleteListener<Cursor> {
	@SuppressLint("InlinedApi")
	private static final String displayNameColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Data.DISPLAY_NAME : ContactsContract.Data.DISPLAY_NAME;
	private static final String[] projection = new String[] {
		ContactsContract.Data._ID, 
		ContactsContract.Data.LOOKUP_KEY,
		displayNameColumn, 
		ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
	};
	/**
	 * A row must have a display name matching the LIKE pattern and a non-empty formatted address.
	 * Positions 2 and 3 follow the projection.
	 */
	private static final String selection = projection[2] + " LIKE ? AND " + projection[3] +  " != ''";

	private final ResultCallback<List<Placemark>> callback;
	
	public ContactsAddressLoader(Context context, String query, ResultCallback<List<Placemark>> callback) {
		// The query is wrapped in % wildcards, so "ann" matches "Joanne". Any % or _ typed in the
		// query still acts as a wildcard.
		String[] selectionArgs = new String[] {"%" + query + "%"};
		Uri contentUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		
		CursorLoader mLoader = new CursorLoader(context, contentUri, projection, selection, selectionArgs, null); 
		mLoader.registerListener(0, this);
		mLoader.startLoading();
		this.callback = callback;
	}
	
	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		if (callback != null) {
			List<Placemark> places = new ArrayList<Placemark>(cursor.getCount());
			while (cursor.moveToNext()) {
				// The display name becomes the title, the lookup key the reference, and the
				// formatted address the address.
				Placemark placemark = new Placemark(Placemark.LocationType.CONTACT, cursor.getString(2));
				placemark.setGoogleReference(cursor.getString(1));
				placemark.setAddress(cursor.getString(3));
				places.add(placemark);
			}
			callback.onResult(places);
		}
		loader.unregisterListener(this);
		loader.reset();
	}
	
}
