package com.calvalio.CTPM.data.everyride.twist;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.everyride.CarBookingService;

public class TwistBookingService extends CarBookingService {
    private static TwistBookingService instance;

    /**
     * Lazy singleton that is not synchronized. The context is replaced only when the caller passes
     * a FragmentActivity, so another kind of context never overwrites it.
     */
    public static TwistBookingService getInstance(Context context) {
        if (instance == null) {
            instance = new TwistBookingService(context);
        }

        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }

        return instance;
    }

    private TwistBookingService(Context context) {
        // Provider id "400" has no branch in applyCarCategory, so its vehicles are sent with
        // plates.
        super(context, "twist", "twist_password", "400");
    }
}
