package com.calvalio.CTPM.data.everyride.enjoy;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.everyride.CarBookingService;

public class EnjoyBookingService extends CarBookingService {
    private static EnjoyBookingService instance;

    /**
     * Lazy singleton that is not synchronized. The context is replaced only when the caller passes
     * a FragmentActivity, so another kind of context never overwrites it.
     */
    public static EnjoyBookingService getInstance(Context context) {
        if (instance == null) {
            instance = new EnjoyBookingService(context);
        }

        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }

        return instance;
    }

    private EnjoyBookingService(Context context) {
        // Provider id "210" is also one of the models that applyCarCategory sends with category
        // fields instead of plates.
        super(context, "enjoy", "enjoy_password", "210");
    }
}
