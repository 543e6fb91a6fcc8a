/*
 * Defines events that carry a view when it is attached or detached; each one holds the view in a
 * final field.
 */
package com.calvalio.CTPM.event;

import android.view.View;

public class ViewEvents {

    public static class ViewAttached {
        public final View view;

        public ViewAttached(View view) {
            this.view = view;
        }
    }

    public static class ViewDetached {
        public final View view;

        public ViewDetached(View view) {
            this.view = view;
        }
    }
}
