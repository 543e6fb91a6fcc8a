/*
 * Keeps one lazily created shared CommunautoService subclass, handing it the caller's activity on
 * each lookup and reporting a fixed provider id.
 */
package com.calvalio.CTPM.data.database;

import android.support.v4.app.FragmentActivity;
import com.calvalio.CTPM.data.communauto.CommunautoService;

public class DatabaseHelper extends CommunautoService {
    private static DatabaseHelper instance3;

    public static DatabaseHelper getInstance(FragmentActivity mainActivity) {
        // Only the first call constructs the instance; later calls reuse it, whatever activity
        // they pass.
        if (instance3 == null) {
            instance3 = new DatabaseHelper(mainActivity);
        }
        // The shared instance always takes the latest activity as its context
        if (mainActivity instanceof FragmentActivity) {
            instance3.setContext(mainActivity);
        }
        return instance3;
    }

    protected DatabaseHelper(FragmentActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    protected int getProviderId() {
        return 4;
    }
}
