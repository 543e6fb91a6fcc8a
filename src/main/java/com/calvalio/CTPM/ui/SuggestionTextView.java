/*
 * An editable text field that runs the attached adapter's filter on each user edit but skips
 * changes the code makes itself. setText(Placemark) and state restore raise ignoreTextChange, so
 * the next afterTextChanged call only clears the flag instead of filtering. A real location's name
 * is kept in lastLocationName, so one backspace on it empties the whole field rather than
 * filtering on a partial name.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.calvalio.CTPM.adapter.RecyclerAdapter;
import com.calvalio.CTPM.model.cpp.Placemark;

public class SuggestionTextView extends AppCompatEditText implements TextWatcher {
    /**
     * When true, exactly the next afterTextChanged call returns without filtering, and that call
     * resets it to false.
     */
    private boolean ignoreTextChange;
    private String lastLocationName;
    private RecyclerAdapter adapter;

    public SuggestionTextView(Context context) {
        super(context);
    }

    public SuggestionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring state puts the saved text back, and without the flag that text would start a
        // filter pass.
        ignoreTextChange = true;
        super.onRestoreInstanceState(state);
    }

    /**
     * The flag is stored inverted: passing false marks the following text change as ignored, and
     * the calls in setText all pass false.
     */
    public void setTextWithoutFilter(boolean ignoreTextChange, CharSequence text) {
        this.ignoreTextChange = !ignoreTextChange;
        super.setText(text);
    }

    /**
     * A null placemark leaves the text as it is. A favorite shows its favorite name, and only a
     * REAL location's name is remembered for the one-backspace clear.
     */
    public void setText(Placemark placemark) {
        if (placemark != null) {
            String name = placemark.getName();
            if (placemark.getFavoriteType() != Placemark.FavoriteType.NONE) {
                setTextWithoutFilter(false, placemark.getFavoriteName());
            } else if (placemark.getLocationType() == Placemark.LocationType.REAL) {
                setTextWithoutFilter(false, name);
                lastLocationName = name;
            } else {
                setTextWithoutFilter(false, name);
            }
        }
    }

    public void setAdapter(RecyclerAdapter adapter) {
        this.adapter = adapter;
        // Removing before adding keeps repeated setAdapter calls from registering this watcher
        // more than once.
        super.removeTextChangedListener(this);
        super.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (ignoreTextChange) {
            ignoreTextChange = false;
        } else if (lastLocationName != null && editable.length() == lastLocationName.length() - 1 && lastLocationName.startsWith(editable.toString())) {
            lastLocationName = null;
            setTextWithoutFilter(false, "");
        } else {
            // Any other edit means the text is no longer the remembered name.
            lastLocationName = null;
            if (adapter != null) {
                adapter.getFilter().filter(editable.toString().trim());
            }
        }
    }
}
