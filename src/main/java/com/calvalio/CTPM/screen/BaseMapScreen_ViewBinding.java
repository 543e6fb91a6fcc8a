/*
 * Binds the optional banner of a BaseMapScreen and clears it again. unbind throws if called twice
 * and sets target to null, so subclasses must read the target before calling super.unbind().
 */
package com.calvalio.CTPM.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.TransitBanner;

public class BaseMapScreen_ViewBinding<T extends BaseMapScreen> implements Unbinder {
    protected T target;

    public BaseMapScreen_ViewBinding(T target, View source) {
        this.target = target;

        target.banner = Utils.findOptionalViewAsType(source, R.id.banner, "field 'banner'", TransitBanner.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.banner = null;

        this.target = null;
    }
}
