/*
 * Reads the device calendar for events that have a location and overlap the next 24 hours, and
 * hands them to a callback as calendar placemarks. The constructor builds a CursorLoader,
 * registers this object as its listener and starts it. onLoadComplete turns each row into a
 * Placemark, calls the callback once, then detaches and resets the loader.
 */
package com.calvalio.CTPM.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.calvalio.CTPM.model.cpp.Placemark;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEventLoader implements Loader.OnLoadCompleteListener<Cursor> {
	@SuppressLint("InlinedApi")
	private static final String displayNameColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Data.DISPLAY_NAME : ContactsContract.Data.DISPLAY_NAME;
	private static final String[] projection = new String[] {
		CalendarContract.Events._ID, 
		CalendarContract.Events.TITLE,
		CalendarContract.Events.EVENT_LOCATION, 
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DTEND
	};
	/**
	 * An event is kept when its location is not empty, it ends after the window starts and it
	 * starts before the window ends, so an event already in progress still counts. The column
	 * names are taken from the projection by position.
	 */
	private static final String selection = projection[2] + " != ''" + " AND " + projection[4] + " > ?" + " AND " + projection[3] +  " < ?";
	
	private final ResultCallback<List<Placemark>> callback;
	
	public CalendarEventLoader(Context context, ResultCallback<List<Placemark>> callback) {
		// The window starts now, not at midnight, and covers the next 24 hours.
		Long time = new Date().getTime();
		String windowStart = time + "";
		String windowEnd = (time + DateUtils.DAY_IN_MILLIS) + "";
		String[] selectionArgs = new String[] {windowStart, windowEnd};
		Uri contentUri = CalendarContract.Events.CONTENT_URI;
		
		CursorLoader mLoader = new CursorLoader(context, contentUri, projection, selection, selectionArgs, null); 
		mLoader.registerListener(0, this);
		mLoader.startLoading();
		this.callback = callback;
	}
	
	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		if (callback != null && cursor != null) {
			List<Placemark> places = new ArrayList<Placemark>(cursor.getCount());
			while (cursor.moveToNext()) {
				// Indexes follow the projection: 1 is the title, 2 the location text (used as both
				// reference and address), and 3 the start time in milliseconds.
				Placemark placemark = new Placemark(Placemark.LocationType.CALENDAR, cursor.getString(1));
				placemark.setGoogleReference(cursor.getString(2));
				placemark.setAddress(cursor.getString(2));
				placemark.setEventStartTime(cursor.getLong(3));
				places.add(placemark);
			}
			callback.onResult(places);
		}
		// Removing the listener and resetting the loader means each instance delivers one result
		// and then releases its cursor.
		loader.unregisterListener(this);
		loader.reset();
	}
	
}
