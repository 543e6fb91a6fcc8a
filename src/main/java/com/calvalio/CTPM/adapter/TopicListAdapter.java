package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.firebase.ui.FirebaseModel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.live.NewTopicButtonCellHolder;
import com.calvalio.CTPM.adapter.cells.live.PlaceholderCellHolder;
import com.calvalio.CTPM.adapter.cells.live.TopicCellHolder;
import com.calvalio.CTPM.adapter.cells.live.TopicSubscribeCellHolder;
import com.calvalio.CTPM.adapter.cells.live.TopicTitleCellHolder;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reports of a service, kept in step with the topics under the database reference while the
 * adapter listens to it, newest first. Above them come the alert subscription button and the
 * button that starts a new report; with no report yet, a placeholder row takes their place.
 */
public class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SUBSCRIBE = 0;
    private static final int TYPE_NEW_TOPIC = 1;
    private static final int TYPE_TITLE = 2;
    private static final int TYPE_TOPIC = 3;
    private static final int TYPE_PLACEHOLDER = 4;

    /**
     * Rows before the title: the subscription row and the new report button.
     */
    private static final int FIXED_ROWS = 2;

    private final DatabaseReference topicsRef;
    private final NearbyService service;
    private final List<Topic> topics = new ArrayList<>();
    private String userId;

    private final ChildEventListener topicListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            // A topic whose key is already held replaces it instead of being added twice.
            Topic topic = read(snapshot, Topic.class);
            if (topic != null) {
                int index = indexOf(topics, snapshot.getKey());
                if (index >= 0) {
                    topics.set(index, topic);
                } else {
                    topics.add(topic);
                }
                // The whole list is re-sorted by Topic's own ordering rather than placed by
                // previousChildName.
                sortAndRefresh();
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            // A changed topic replaces the one of its key, as an added one does.
            onChildAdded(snapshot, previousChildName);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int index = indexOf(topics, snapshot.getKey());
            if (index >= 0) {
                topics.remove(index);
                // Removing keeps the rest in order, so no sort is needed.
                notifyDataSetChanged();
            }
        }
    };

    public TopicListAdapter(DatabaseReference topicsRef, NearbyService service, String userId) {
        this.topicsRef = topicsRef;
        this.service = service;
        this.userId = userId;
        // Listening starts here and lasts until cleanup(); until then database callbacks change
        // topics and notify the list.
        topicsRef.addChildEventListener(topicListener);
    }

    /**
     * Stops listening to the database; the adapter shows no later change.
     */
    public void cleanup() {
        topicsRef.removeEventListener(topicListener);
    }

    /**
     * Sets the signed-in user the votes are shown for, or null when signed out.
     */
    public void setTitle(String userId) {
        this.userId = userId;
        notifyDataSetChanged();
    }

    /**
     * The item the snapshot holds, keyed by it, or null when it holds none. TopicCommentAdapter
     * reads its messages with this too.
     */
    static <T extends FirebaseModel> T read(DataSnapshot snapshot, Class<T> type) {
        // Null when the snapshot holds no value.
        T item = snapshot.getValue(type);
        if (item != null) {
            // The key is kept on the item so indexOf can find it by key later.
            item.setFirebaseKey(snapshot.getKey());
        }
        return item;
    }

    /**
     * The key must not be null, since equals is called on it. Items without a key never match, and
     * -1 means not found.
     */
    static int indexOf(List<? extends FirebaseModel> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).getFirebaseKey())) {
                return i;
            }
        }
        return -1;
    }

    private void sortAndRefresh() {
        Collections.sort(topics);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The title row, then the topics, or the placeholder alone.
        return FIXED_ROWS + (topics.isEmpty() ? 1 : 1 + topics.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SUBSCRIBE;
        } else if (position == 1) {
            return TYPE_NEW_TOPIC;
        } else if (topics.isEmpty()) {
            return TYPE_PLACEHOLDER;
        } else if (position == FIXED_ROWS) {
            return TYPE_TITLE;
        }
        return TYPE_TOPIC;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_SUBSCRIBE:
                return new TopicSubscribeCellHolder(inflater.inflate(R.layout.cell_topic_subscribe, parent, false), service);
            // A view is still returned without a service, so position 1 stays taken and every row
            // below keeps its index.
            case TYPE_NEW_TOPIC:
                // The network-wide list (no service) has no line to report on: no button there.
                if (service == null) return new PlaceholderCellHolder(new android.widget.Space(parent.getContext()));
                return new NewTopicButtonCellHolder(inflater.inflate(R.layout.cell_new_topic_button, parent, false), service);
            case TYPE_TITLE:
                return new TopicTitleCellHolder(inflater.inflate(R.layout.cell_topic_title, parent, false));
            case TYPE_PLACEHOLDER:
                return new PlaceholderCellHolder(inflater.inflate(R.layout.cell_topic_placeholder, parent, false));
            default:
                return new TopicCellHolder(inflater.inflate(R.layout.cell_topic, parent, false), service);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopicSubscribeCellHolder) {
            ((TopicSubscribeCellHolder) holder).loadAlertStatus();
        } else if (holder instanceof TopicTitleCellHolder) {
            ((TopicTitleCellHolder) holder).setTitle(holder.itemView.getContext().getString(R.string.recent).toUpperCase());
        } else if (holder instanceof PlaceholderCellHolder) {
            ((PlaceholderCellHolder) holder).refresh();
        } else if (holder instanceof TopicCellHolder) {
            // Each report is a card of its own, and opens its thread when tapped.
            Topic topic = topics.get(position - FIXED_ROWS - 1);
            ((TopicCellHolder) holder).bind(userId, topic, false, Gravity.CENTER);
        }
    }
}
