package com.calvalio.CTPM.adapter.cells;

import android.view.View;

/**
 * Click listener that carries the item of the cell it is attached to. Cells keep one listener and
 * swap its item on every bind, so a click always acts on the item shown at that time.
 */
public abstract class ClickableCell<T> implements View.OnClickListener {
    /**
     * Null until the first setItem.
     */
    private T item;

    public ClickableCell() {
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    @Override
    public abstract void onClick(View v);
}
