/*
 * Holds a list's legs together with its index and enabled flag, as passed in.
 */
package com.calvalio.CTPM.model.cpp.riding;

public class ListViewModel {
    public int index;
    public boolean enabled;
    public LegViewModel[] legs;

    public ListViewModel(int index, boolean enable, LegViewModel[] legs) {
        this.index = index;
        this.enabled = enable;
        this.legs = legs;
    }

}
