/*
 * Opens the save-location dialog for a placemark and, once the user saves, asks TransitLib to
 * refresh its sharing systems.
 */
package com.calvalio.CTPM.util;

import android.content.DialogInterface;
import android.os.Bundle;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.SaveLocationDialog;
import com.calvalio.CTPM.model.cpp.Placemark;

public class SaveLocationHelper {
	
	public static void showSaveLocationDialog(final TransitActivity activity, Placemark placemark) {
		Bundle b = new Bundle();
        // The placemark travels in the fragment arguments under the key "placemark".
        // putSerializable accepts it because Placemark is Serializable.
        b.putSerializable("placemark", placemark);
        
        SaveLocationDialog d = new SaveLocationDialog();
        d.setArguments(b);
        d.show(activity.getSupportFragmentManager(), "save_location");
        d.setListener(new SaveLocationDialog.SaveListener() {
    		@Override
    		public void onLocationSaved(DialogInterface dialog, Placemark placemark) {
                // Passes true to updateSharingSystems using the activity's base context; the
                // placemark handed to the callback is not used here.
                TransitLib.getInstance(activity.getBaseContext()).updateSharingSystems(true);
    		}
        });
	}

}
