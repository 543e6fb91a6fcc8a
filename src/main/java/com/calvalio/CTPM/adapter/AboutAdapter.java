/*
 * Feeds an expandable list with sections from a JSON array, exposing each kept section as a group
 * whose items array supplies the children. setSections first drops sections tied to a feed that
 * isn't present locally. One extra group is always appended after the sections with no JSON object
 * behind it; it shows the legal heading and two fixed children for data attribution and the
 * privacy policy. Group views are SectionTitle widgets built in code and child views are inflated
 * rows, and both reuse a holder kept in the view tag. Texts come from getLocalizedTitle and icons
 * from getIconResource.
 */
package com.calvalio.CTPM.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Stays null until setSections runs; every getter treats null as having no sections.
     */
    private JSONArray sections;

    public AboutAdapter(Context context) {
        this.context = context;
    }

    public void setSections(JSONArray sections) {
        JSONArray filterSections = new JSONArray();
        int[] localFeedIds = TransitLib.getInstance(context).getLocalFeedIds();
        // Sorted because binarySearch below only gives reliable results on a sorted array.
        Arrays.sort(localFeedIds);

        for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
            JSONObject section = sections.optJSONObject(sectionIndex);
            // Entries that aren't JSON objects are skipped.
            if (section != null) {
                // optInt falls back to -1 when feed_id is absent or not numeric, and such sections
                // are kept whatever feeds are local. Example: local ids {7, 3} sort to {3, 7}, so
                // a section with feed_id 7 is kept and one with feed_id 5 is dropped.
                int feedId = section.optInt("feed_id", -1);
                if (feedId == -1) {
                    filterSections.put(section);
                } else if (Arrays.binarySearch(localFeedIds, feedId) >= 0) {
                    filterSections.put(section);
                }
            }
        }

        this.sections = filterSections;
        // Tells the list to rebuild its groups from the filtered array.
        super.notifyDataSetChanged();
    }

    public JSONObject getGroupObject(int groupPosition) {
        // optJSONObject returns null for an index past the end, which is how the trailing legal
        // group ends up with no object.
        return sections != null ? sections.optJSONObject(groupPosition) : null;
    }

    public JSONObject getChildObject(int groupPosition, int childPosition) {
        if (sections != null) {
            JSONObject parent = sections.optJSONObject(groupPosition);
            if (parent != null) {
                JSONArray children = parent.optJSONArray("items");
                if (children != null) {
                    return children.optJSONObject(childPosition);
                }
            }
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // One more than the section count: with 3 sections, positions 0 to 2 are sections and
        // position 3 is the legal group. Before setSections only the legal group exists.
        return sections == null ? 1 : sections.length() + 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONObject parent = getGroupObject(groupPosition);
        if(parent != null) {
            JSONArray children = parent.optJSONArray("items");
            if (children != null) {
                return children.length();
            }
        }
        // Any group without an object or an items array reports two children, matching the two
        // fixed rows getChildView writes when no child object is found.
        return 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupObject(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildObject(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions that shift whenever setSections changes the list, so they aren't
        // declared stable.
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentViewHolder holder;

        if (convertView != null) {
            holder = (ParentViewHolder) convertView.getTag();
        } else {
            convertView = new SectionTitle(context);
            // Horizontal padding is the standard cell margin and vertical padding half of it,
            // truncated by the int cast.
            int cellPadding = (int) context.getResources().getDimension(R.dimen.cell_item_standard_margin);
            convertView.setPadding(cellPadding, cellPadding / 2, cellPadding, cellPadding / 2);

            holder = new ParentViewHolder(convertView);
            convertView.setTag(holder);
        }

        String title;
        JSONObject group = getGroupObject(groupPosition);
        if (group != null) {
            title = getLocalizedTitle(group);
        } else {
            // Only a position with no group object, normally the trailing one, gets the legal
            // heading.
            title = context.getString(R.string.legal).toUpperCase();
        }

        // An empty title hides the header instead of showing a blank row.
        if (!NumberFormatUtils.isEmpty(title)) {
            holder.sectionTitle.setTitle(title.toUpperCase());
            holder.sectionTitle.setVisibility(View.VISIBLE);
        } else {
            holder.sectionTitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        if (convertView != null) {
            holder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_about_item, parent, false);

            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        }

        JSONObject child = getChildObject(groupPosition, childPosition);
        // With no child object, positions 0 and 1 get the attribution and privacy texts and the
        // icon is hidden.
        if (child == null) {
            if (childPosition == 0) {
                holder.text.setText(context.getString(R.string.data_attribution));
            } else if (childPosition == 1) {
                holder.text.setText(context.getString(R.string.privacy_policy));
            }

            holder.image.setVisibility(View.GONE);
        } else {
            holder.text.setText(getLocalizedTitle(child));
            holder.image.setImageResource(getIconResource(child));
            holder.image.setVisibility(View.VISIBLE);
        }

        if (childPosition < getChildrenCount(groupPosition) - 1) {
            // Separator between items, hidden after the last one
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ParentViewHolder {
        @BindView(R.id.title) SectionTitle sectionTitle;

        public ParentViewHolder(View view) {
            // The group view itself is the SectionTitle, so the holder casts it instead of
            // searching its children for the title id.
            this.sectionTitle = (SectionTitle) view;
        }
    }

    static class ChildViewHolder {
        @BindView(R.id.about_image) ImageView image;
        @BindView(R.id.about_button) TextView text;
        @BindView(R.id.separator) View separator;

        public ChildViewHolder(View view) {
            // ButterKnife fills image, text and separator from the inflated row through the
            // generated binding class.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Maps the item's image name, compared without regard to case, to a bundled drawable; an
     * absent or unknown name returns 0.
     */
    private int getIconResource(JSONObject item) {
        int resource = 0;

        String icon = item.optString("image");

        if ("icon-phone".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_phone;
        } else if ("icon-email".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_mail;
        } else if ("icon-twitter".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_twitter;
        } else if ("icon-facebook".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_facebook;
        } else if ("icon-website".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_web;
        } else if ("icon-dollar".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_fares;
        } else if ("icon-info".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_info;
        } else if ("icon-review".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_review;
        } else if ("icon-share".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_share;
        } else if ("icon-lost".equalsIgnoreCase(icon)) {
            resource = R.drawable.whitelabel_icon_faqs;
        }

        return resource;
    }

    private String getLocalizedTitle(JSONObject item) {
        String title = "";

        // An item whose action type is review always gets the fixed Google Play review string,
        // whatever its own title holds.
        JSONObject action = item.optJSONObject("action");
        if (action != null) {
            if ("review".equals(action.optString("type", ""))) {
                title = context.getString(R.string.review_google_play);
                return title;
            }
        }

        // Lang
        String language = Locale.getDefault().getLanguage();

        // The title may be a map from language codes to strings or a plain string; any other type,
        // a missing title or an empty map yields the empty string.
        Object titleObj = item.opt("title");
        if (titleObj != null) {
            if (titleObj instanceof JSONObject) {
                JSONObject titles = item.optJSONObject("title");
                // Example: with title {"en":"Fares","es":"Tarifas"} and an English default locale,
                // language is en and Fares is returned. With a French locale, the first key the
                // iterator yields is used instead.
                if (titles.has(language)) {
                    return titles.optString(language);
                } else {
                    Iterator<String> keys = titles.keys();
                    if (keys.hasNext()) {
                        String key = keys.next();
                        return titles.optString(key);
                    }
                }
            } else if (titleObj instanceof String) {
                return item.optString("title");
            }
        }

        return title;
    }
}
