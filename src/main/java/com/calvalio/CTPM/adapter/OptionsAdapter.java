/*
 * Holds a list of Item groups, each with optional child Items, and renders them as option rows
 * under section titles in an expandable list. Callers add groups through addOption, addTransitMode
 * or addItem. getGroupView works out from neighbouring items whether to show a section header or
 * separator, sums up child check states in the group's check icon, and wires the per-row button.
 * Groups whose value is a SharingSystem get a sign-in button from the listener registered with
 * setLayerListener, and setMapLayer supplies the layer that can turn that button into an options
 * label. Toggling a transit group's check writes through to TransitLib and to every child.
 */
package com.calvalio.CTPM.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Keyed by sharing system id. getGroupView looks each SharingSystem group up here to choose
     * the button text and click handler.
     */
    private Map<Integer, Pair<SharingLayer, View.OnClickListener>> layerListeners = new HashMap<>();
    private List<Item> items;

    /**
     * Stays null until setMapLayer gets a non-null layer, so until then signed-in rows keep the
     * sign-out label.
     */
    private SharingMapLayer mapLayer;


    public OptionsAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * A later call with the same id replaces the earlier pair. This does not notify observers, so
     * the change shows on the next redraw.
     */
    public void setLayerListener(Integer id, SharingLayer layer, View.OnClickListener listener) {
        layerListeners.put(id, new Pair<>(layer, listener));
    }

    /**
     * name and title are string resource ids. value stores the name id itself, so the row is
     * neither a TransitMode nor a SharingSystem and its check is not clickable.
     */
    public void addOption(int name, boolean enabled, int title) {
        Item item = new Item();
        item.setTitle(context.getString(title));
        item.setName(context.getString(name));
        item.setChecked(enabled);
        item.setValue(name);
        addItem(item);
    }

    /**
     * The feed mode becomes the group and each of its sub-modes a child, each carrying its enabled
     * state as the checked flag.
     */
    public void addTransitMode(TransitMode feedTransitMode, int title) {
        Item item = createItem(feedTransitMode);
        item.setTitle(context.getString(title));
        if (!feedTransitMode.getModes().isEmpty()) {
            for (TransitMode mode : feedTransitMode.getModes()) {
                item.getChilds().add(createItem(mode));
            }
        }
        addItem(item);
    }


    /**
     * Groups keep insertion order, which matters because section headers and separators are
     * derived from the titles of adjacent groups.
     */
    public void addItem(Item item) {
        items.add(item);
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getItem(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A single child does not make the row expandable, because getGroupView shows its name as
        // the subtitle instead. For example, 1 child gives 0 and 3 children give 3.
        return items.get(groupPosition).getChilds().size() > 1 ? items.get(groupPosition).getChilds().size() : 0;
    }

    public Item getItem(int groupPosition) {
        return items.get(groupPosition);
    }

    public Item getChildItem(int groupPosition, int childPosition) {
        return items.get(groupPosition).getChilds().get(childPosition);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions. With hasStableIds false, the list treats them as valid only for
        // the current data.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Item item = getItem(groupPosition);
        ParentViewHolder holder;
        if (convertView != null) {
            holder = (ParentViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_option_parent, parent, false);
            holder = new ParentViewHolder(convertView);
            convertView.setTag(holder);
        }

        // A recycled row may still carry a listener from another group, so it is cleared before
        // the row is rebuilt.
        holder.check.setOnClickListener(null);

        // A header appears on the first group and wherever the title changes from the previous
        // group. For example, titles A, A, B show headers at positions 0 and 2.
        boolean hasTitle = groupPosition == 0 || !item.getTitle().equals(getItem(groupPosition - 1).getTitle());
        if (!hasTitle) {
            holder.titleSection.setVisibility(View.GONE);
        } else {
            holder.titleSection.setVisibility(View.VISIBLE);
            holder.titleSection.setTitle(item.getTitle().toUpperCase());
        }

        if (!NumberFormatUtils.isEmpty(item.getName())) {
            holder.name.setText(item.getName());

            int selectedCount = 0;
            for (Item child : item.getChilds()) {
                selectedCount = child.isChecked() ? selectedCount + 1 : selectedCount;
            }

            // resource 0 clears the image. With children, all checked gives the checkmark, some
            // checked gives the partial icon, and none gives no image with the gray tint; for
            // example, 2 of 3 checked gives partial. Without children, the group's own checked
            // flag decides.
            int resource = 0;
            int tint = ContextCompat.getColor(context, R.color.pbsc_gray);
            if (item.getChilds().size() > 0) {
                if (selectedCount == item.getChilds().size()) {
                    resource = R.drawable.feed_checkmark;
                    tint = 0xff52b22d;
                } else if (selectedCount > 0) {
                    resource = R.drawable.feed_checkbox_partial;
                    tint = 0xff52b22d;
                }
            } else {
                if (item.isChecked()) {
                    resource = R.drawable.feed_checkmark;
                    tint = 0xff52b22d;
                }
            }

            // Matches getChildrenCount: the expander shows only for two or more children, and its
            // icon follows the expanded state.
            if (item.getChilds().size() > 1) {
                holder.indicator.setVisibility(View.VISIBLE);
                holder.indicator.setImageResource(isExpanded ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light);
            } else {
                holder.indicator.setVisibility(View.GONE);
            }

            // A lone child is summed up as the subtitle, unless its name equals the group name
            // ignoring case.
            if (item.getChilds().size() == 1 && (item.getName() == null || !item.getName().equalsIgnoreCase(item.getChilds().get(0).name))) {
                holder.subtitle.setText(item.getChilds().get(0).name);
            } else {
                holder.subtitle.setText("");
            }


            // The item's own subtitle overrides the child-name subtitle. Otherwise the subtitle
            // hides when it is empty.
            if (!NumberFormatUtils.isEmpty(item.getSubtitle())) {
                holder.subtitle.setText(item.getSubtitle());
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(holder.subtitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
            }

            holder.check.setImageResource(resource);
            // The tint goes on the check's background, so it applies even when resource is 0 and
            // no image is shown.
            holder.check.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            // Only transit groups with children get a working check; every other row's check is
            // made non-clickable.
            if (item.getValue() instanceof TransitMode && item.getChilds().size() > 0) {
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flip goes to the group item, its TransitMode, TransitLib and then
                        // every child. notifyDataSetChanged then redraws, so group and child icons
                        // stay in step.
                        item.setChecked(!item.isChecked());
                        TransitMode value = ((TransitMode) item.getValue());
                        value.setEnabled(item.isChecked());
                        TransitLib transitLib = TransitLib.getInstance(v.getContext());
                        transitLib.toggleTransitMode(value.getId(), value.isEnabled(), -1);
                        transitLib.setInForeground(true);
                        for (Item child : item.getChilds()) {
                            child.setChecked(item.isChecked());
                            ((TransitMode) child.getValue()).setEnabled(item.isChecked());
                        }
                        notifyDataSetChanged();
                    }
                });
                holder.check.setClickable(true);
            } else {
                holder.check.setClickable(false);
            }

            // hideCheck only changes visibility, after the check's image, tint and listener have
            // been set.
            if (item.hideCheck) {
                holder.check.setVisibility(View.GONE);
            } else {
                holder.check.setVisibility(View.VISIBLE);
            }
        }

        // The button is reset to the sign-in text on every bind because rows are recycled.
        TextView button = convertView.findViewById(R.id.option_signin_car2go);
        button.setText(R.string.sign_in);
        SharingSystem sharingSystem = item.getValue() instanceof SharingSystem ? (SharingSystem) item.getValue() : null;

        // A sharing system with a registered listener shows sign in or sign out, depending on
        // whether its layer holds a username for that id.
        if (sharingSystem != null && layerListeners.containsKey(sharingSystem.getId())) {
            Pair<SharingLayer, View.OnClickListener> layerPair = layerListeners.get(sharingSystem.getId());
            boolean signedIn = layerPair.first.hasUsername(sharingSystem.getId());
            button.setText(signedIn ? R.string.sign_out : R.string.sign_in);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(layerPair.second);
            String username = layerPair.first.getUsername();
            // This overrides the subtitle chosen above: a signed-in row with a non-empty username
            // shows a signed-in-as line, and any other row hides the subtitle.
            if (holder.subtitle != null) {
                if (signedIn && !NumberFormatUtils.isEmpty(username)) {
                    holder.subtitle.setText(context.getString(R.string.signed_in_as, username));
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            }

            // A signed-in system whose map layer has a non-empty account URL shows an options
            // label instead of sign out.
            if (signedIn && mapLayer != null) {
                MapLayer layer = mapLayer.getLayerById(sharingSystem.getId());
                if (layer != null && !NumberFormatUtils.isEmpty(layer.getAccountUrl()))
                    button.setText(R.string.options);
            }
        } else if (item.clickListener != null) {
            button.setText(R.string.sign_out);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(item.clickListener);
        } else {
            button.setVisibility(View.GONE);
        }


        // Hides the divider under the last row of each section.
        if (isSectionEnd(groupPosition, item)) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Item groupItem = getItem(groupPosition);
        Item item = getChildItem(groupPosition, childPosition);
        ChildViewHolder holder;
        if (convertView != null) {
            holder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_option_child, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.name.setText(item.getName());

        // Children use the same rules as a childless group: checked gives the checkmark with the
        // highlight tint, and unchecked gives no image with the gray tint.
        int tint = 0xff52b22d;
        if (item.isChecked()) {
            holder.check.setImageResource(R.drawable.feed_checkmark);
        } else {
            holder.check.setImageResource(0);
            tint = ContextCompat.getColor(context, R.color.pbsc_gray);
        }

        holder.check.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

        // The icon comes from the group's TransitMode image, so all children of a group show the
        // same icon. Non-transit children, and groups with no image, hide it.
        if (item.getValue() instanceof TransitMode) {
            TransitMode transitMode = (TransitMode) groupItem.getValue();
            String modeImage = transitMode.getImage();
            if (!NumberFormatUtils.isEmpty(modeImage)) {
                holder.icon.setColorFilter(0xFF757575);
                holder.icon.setVisibility(View.VISIBLE);
                RouteImageUtility.loadImageInto(context, modeImage, RouteImageUtility.RouteImageType.OTHER, holder.icon);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Drops all groups; unlike addItem and removeItem, it does not call notifyDataSetChanged.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Copies the name, subtitle and enabled state, and keeps the mode itself as value for the
     * check listener and the icon lookup.
     */
    private Item createItem(TransitMode mode) {
        Item item = new Item();
        item.setName(mode.getName());
        item.setSubtitle(mode.getSubtitle());
        item.setChecked(mode.isEnabled());
        item.setValue(mode);
        return item;
    }

    public void setMapLayer(SharingMapLayer mapLayer) {
        // A null layer is ignored, leaving any earlier layer in place.
        if (mapLayer != null) {
            this.mapLayer = mapLayer;
            super.notifyDataSetChanged();
        }
    }

    // The last group always ends a section; otherwise a section ends where the next group's title differs.
    private boolean isSectionEnd(int groupPosition, Item item) {
        if (groupPosition >= getGroupCount() - 1) {
            return true;
        }
        Item next = getItem(groupPosition + 1);
        return next != null && !next.getTitle().equals(item.getTitle());
    }

    public void removeItem(Item item) {
        // List.remove relies on Item.equals, which @lombok.Data bases on all fields, so the first
        // item equal to the argument is removed.
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * ButterKnife.bind fills these fields through OptionsAdapter$ParentViewHolder_ViewBinding. The
     * holder is stored as the row's tag and reused when the row is recycled.
     */
    static class ParentViewHolder {
        @BindView(R.id.title_section)
        SectionTitle titleSection;
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.option_name)
        TextView name;
        @BindView(R.id.option_subtitle)
        TextView subtitle;
        @BindView(R.id.option_check)
        ImageView check;
        @BindView(R.id.option_more)
        ImageView indicator;
        @BindView(R.id.separator)
        View separator;

        public ParentViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Bound the same way through OptionsAdapter$ChildViewHolder_ViewBinding. It also keeps the row
     * view that it was built from.
     */
    static class ChildViewHolder {
        View itemView;
        @BindView(R.id.mode_icon)
        ImageView icon;
        @BindView(R.id.option_check)
        ImageView check;
        @BindView(R.id.option_name)
        TextView name;

        public ChildViewHolder(View itemView) {
            this.itemView = itemView;
            ButterKnife.bind(this, itemView);
        }
    }

    @lombok.Data
    public static class Item {
        /**
         * Starts non-null, so the title equals checks in getGroupView and isSectionEnd work for
         * items that never set a title.
         */
        private String title = "";
        private String name, subtitle;
        /**
         * Handed out directly by getChilds, so addTransitMode appends children to it in place.
         */
        private List<Item> childs = new ArrayList<>();
        private boolean checked;
        private Object value;
        private View.OnClickListener clickListener;
        private boolean hideCheck;
        private boolean clickable;

        public List<Item> getChildren() { return childs; }
        public Object getData() { return value; }

    }

}
