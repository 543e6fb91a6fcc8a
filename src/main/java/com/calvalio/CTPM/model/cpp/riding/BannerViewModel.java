/*
 * Wraps a riding-mode banner together with a native handle that is released when the object is
 * finalized.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.util.FinalizeDispatcher;

public class BannerViewModel extends Banner {
    public boolean isDismissable;
    private static final long serialVersionUID = -6574953149436244762L;
    /**
     * Because the handle is transient, it is 0 in a deserialized copy, so that copy's finalize
     * releases nothing.
     */
    public final transient long _ref;

    public BannerViewModel(long _ref, String title, String message, int badgeColor, boolean isDismissable) {
        super(0, title, message, -1921247, Type.RIDING_MODE);
        this._ref = _ref;
        this.isDismissable = isDismissable;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (_ref != 0) FinalizeDispatcher.dispatchFinalize(_ref);
        } finally {
            super.finalize();
        }
    }
}
