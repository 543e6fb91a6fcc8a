/*
 * Describes one action button: its kind, which carries an icon resource, and the text fields taken
 * from the constructor arguments.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.CTPM.R;

public class ActionViewModel {
    public enum Type {
        Unlock(R.drawable.riding_mode_unlock),
        Cancel(R.drawable.riding_mode_cancel),
        Call(R.drawable.riding_mode_call),
        Message(R.drawable.riding_mode_chat),
        Alarm(R.drawable.riding_mode_alarms),
        LaunchApps(R.drawable.riding_mode_launch_apps),
        Destination(R.drawable.riding_mode_destination),
        Start(R.drawable.go_button_trip_planner),
        CustomWalk(R.drawable.riding_mode_sum_view_walker);

        public int iconRes;

        Type(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    public Type type;
    public String[] parts;
    public String title;
    public String detail;

    public ActionViewModel(Type type) {
        this.type = type;
    }

    public ActionViewModel(int type, String parts, String title, String detail) {
        // Out-of-range codes leave type null.
        if (type >= 0 && type < Type.values().length) {
            this.type = Type.values()[type];
        }
        // Splits on a literal pipe, so parts must not be null. Trailing empty pieces are dropped:
        // "a|b" yields two parts, while "a||" yields just ["a"].
        this.parts = parts.split("\\|");
        this.title = title;
        this.detail = detail;
    }
}
