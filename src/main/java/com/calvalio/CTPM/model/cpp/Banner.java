/*
 * Describes a message banner that can be serialized. The enum order ranks banner types, and
 * isMoreImportant uses that rank to decide whether a new banner should replace the one already
 * held.
 */
package com.calvalio.CTPM.model.cpp;

import android.graphics.Color;
import android.view.View;

import java.io.Serializable;

public class Banner implements Serializable {
    private static final long serialVersionUID = -2332523056989201740L;
    /**
     * Transient, so a deserialized banner comes back with no click listener.
     */
    public transient View.OnClickListener onClickListener;
    public Type type = Type.INFO;
    public int id;
    public String title;
    public String message;
    public String url;
    public String image;
    public int color;
    public int textColor;


    public Banner(int id, String title, String message, String url, String image, int color, int textColor) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.url = url;
        this.image = image;
        this.color = color;
        this.textColor = textColor;
    }

    public Banner(int id, String title, String message, int color, Type type) {
        // Leaves url and image null and uses white text.
        this(id, title, message, null, null, color, Color.WHITE);
        this.type = type;
    }

    /**
     * Compares declaration order: INFO (ordinal 6) beats MESSAGE (4). A banner of the same type
     * returns false, and any banner beats null.
     */
    public boolean isMoreImportant(Banner existing) {
        return existing == null || type.ordinal() > existing.type.ordinal();
    }

    /**
     * Declaration order is the priority, lowest first, so reordering constants changes which
     * banner wins.
     */
    public enum Type {
        RIDING_MODE,
        GLOBAL_SERVICE_ALERT,
        REGION_IN_FLAGSHIP,
        LOCATION_SERVICES, MESSAGE, NEARBY_ERROR,
        INFO
    }
}
