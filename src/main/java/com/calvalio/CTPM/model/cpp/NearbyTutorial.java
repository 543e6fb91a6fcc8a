package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

/**
 * The tutorial cell of the nearby list. It carries no data of its own: the adapter only checks its
 * type.
 */
public class NearbyTutorial extends NearbyService implements Serializable {
    private static final long serialVersionUID = -2093658718935224671L;

    public NearbyTutorial() {
        super();
    }

    /**
     * Constructor called by the native side, which places the cell in the list like any service.
     */
    public NearbyTutorial(long _ref, long _freshness, int cellHeight, int epsilon, int zIndex) {
        super(_ref, _freshness, false, cellHeight, epsilon, 0, 0, 0, zIndex, 0, 0f, false);
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof NearbyTutorial;
    }
}
