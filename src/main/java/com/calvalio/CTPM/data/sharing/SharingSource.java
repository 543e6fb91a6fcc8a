package com.calvalio.CTPM.data.sharing;

import android.support.v4.app.l;

import com.calvalio.CTPM.data.communauto.CommunautoService;

public class SharingSource extends CommunautoService {
    private static SharingSource instance4;

    public static SharingSource getInstance4(l context) {
        if (instance4 == null) {
            instance4 = new SharingSource(context);
        }

        if (context instanceof l) {
            instance4.attachActivityContext(context);
        }

        return instance4;
    }


    protected SharingSource(l context) {
        super(context);
    }

    @Override
    protected int getProviderId() {
        return 2;
    }
}
