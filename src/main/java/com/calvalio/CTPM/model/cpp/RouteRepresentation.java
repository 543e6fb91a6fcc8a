package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

/**
 * Name and colours of another route that can serve a leg, as drawn in the time bar. Built by the
 * native side.
 */
public class RouteRepresentation implements Serializable {
    private static final long serialVersionUID = 5262781391684532145L;

    /**
     * The fields are public and read directly. Nothing here checks or copies the values.
     */
    public String name;
    public int color;
    public int textColor;

    public RouteRepresentation(String name, int color, int textColor) {
        this.name = name;
        this.color = color;
        this.textColor = textColor;
    }
}
