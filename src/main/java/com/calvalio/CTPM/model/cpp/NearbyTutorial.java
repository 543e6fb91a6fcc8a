package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

/**
 * The tutorial cell of the nearby list. It carries no data of its own: the adapter only checks its
 * type.
 */
public class NearbyTutorial extends NearbyService implements Serializable {
    private static final long serialVersionUID = -2093658718935224671L;

    /**
     * Accepts only tutorials, so a service compared against a tutorial argument only matches
     * another tutorial.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof NearbyTutorial;
    }
}
