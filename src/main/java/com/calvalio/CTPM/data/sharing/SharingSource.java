/*
 * Lazily creates one shared CommunautoService subclass reporting provider id 2, and rebinds it to
 * the latest activity on each getInstance call.
 */
package com.calvalio.CTPM.data.sharing;

import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.communauto.CommunautoService;

public class SharingSource extends CommunautoService {
    private static SharingSource instance4;

    public static SharingSource getInstance(FragmentActivity context) {
        if (instance4 == null) {
            instance4 = new SharingSource(context);
        }

        // The parameter is already typed FragmentActivity, so this is false only for null, which
        // keeps the previously bound context.
        if (context instanceof FragmentActivity) {
            instance4.setContext(context);
        }

        return instance4;
    }


    protected SharingSource(FragmentActivity context) {
        super(context);
    }

    @Override
    protected int getProviderId() {
        return 2;
    }
}
