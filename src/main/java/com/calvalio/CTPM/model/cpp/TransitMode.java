/*
 * Holds one transit mode entry, which may list nested modes of its own, and orders entries by a
 * two-level rank. The full constructor maps an integer code to the mode type and adds the elements
 * of any given nested array to the list that getModes returns. compareTo delegates to compareRank,
 * so sorting compares major first and uses minor only to break ties.
 */
package com.calvalio.CTPM.model.cpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class TransitMode implements Comparable {
    public enum Type {
        TRANSIT, UBER, UNKNOWN
    }

    private int id;
    private Type type;
    private String name;
    private String subtitle;
    private String image;
    @Setter
    private boolean enabled;
    private List<TransitMode> networks = new ArrayList<>();
    private int major;
    private int minor;

    public TransitMode() {
    }

    public List<TransitMode> getModes() { return networks; }

    @Override
    public int compareTo(Object other) {
        return compareRank((TransitMode) other);
    }

    public TransitMode(int id, int type, String name, String subtitle, String image, boolean enabled, TransitMode[] modes,
                       int major, int minor) {
        this.id = id;
        // The integer is an index into Type in declaration order, so only 0 to 2 are valid and any
        // other value throws.
        this.type = Type.values()[type];
        this.name = name;
        this.subtitle = subtitle;
        this.image = image;
        this.enabled = enabled;
        if (modes != null) {
            Collections.addAll(this.networks, modes);
        }
        this.major = major;
        this.minor = minor;
    }

    public int compareRank(TransitMode other) {
        if (major == other.major) {
            return minor - other.minor;
        }
        return major - other.major;
    }
}
