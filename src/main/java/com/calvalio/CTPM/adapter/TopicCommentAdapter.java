package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.live.TopicCaptionCellHolder;
import com.calvalio.CTPM.adapter.cells.live.TopicCommentCellHolder;
import com.calvalio.CTPM.adapter.cells.live.TopicThreadCellHolder;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyService;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread of a report: the report itself as a card on top, then its messages in the order they
 * were posted, as one card. The messages are kept in step with the items under the database
 * reference while the adapter listens to it. Resolve notes are captions; other messages are
 * comments.
 *
 * The list is laid out from the bottom, so adapter position 0 is the newest message and the last
 * position is the report.
 */
public class TopicCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_THREAD = 0;
    private static final int TYPE_COMMENT = 1;
    private static final int TYPE_CAPTION = 2;

    private final DatabaseReference itemsRef;
    private final NearbyService service;
    /**
     * Messages in database order, which is the order they were posted in.
     */
    private final List<Message> messages = new ArrayList<>();
    private String userId;
    private String badge;
    private Topic topic;

    private final ChildEventListener messageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            Message message = TopicListAdapter.read(snapshot, Message.class);
            // An add for a key already held is ignored, so a repeated add never shows a message
            // twice.
            if (message != null && TopicListAdapter.indexOf(messages, snapshot.getKey()) < 0) {
                // Placed after the named previous child to keep database order, not simply
                // appended.
                messages.add(insertionIndex(previousChildName), message);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            Message message = TopicListAdapter.read(snapshot, Message.class);
            int index = TopicListAdapter.indexOf(messages, snapshot.getKey());
            // A change for a key not held, or one that does not read as a message, is dropped
            // rather than added.
            if (message != null && index >= 0) {
                messages.set(index, message);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int index = TopicListAdapter.indexOf(messages, snapshot.getKey());
            if (index >= 0) {
                messages.remove(index);
                notifyDataSetChanged();
            }
        }
    };

    public TopicCommentAdapter(DatabaseReference itemsRef, String userId, String badge, NearbyService service, Topic topic) {
        this.itemsRef = itemsRef;
        this.userId = userId;
        this.badge = badge;
        this.service = service;
        this.topic = topic;
        // Listening starts here and lasts until cleanup(); until then database callbacks change
        // messages and notify the list.
        itemsRef.addChildEventListener(messageListener);
    }

    /**
     * Stops listening to the database; the adapter shows no later change.
     */
    public void cleanup() {
        itemsRef.removeEventListener(messageListener);
    }

    /**
     * Sets the signed-in user the votes and own messages are shown for, or null when signed out.
     */
    public void setTopicKey(String userId) {
        this.userId = userId;
        notifyDataSetChanged();
    }

    /**
     * Sets the user's badge shown with the report.
     */
    public void setThreadTitle(String badge) {
        this.badge = badge;
        // The report is always the last position, whatever the number of messages.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
        notifyDataSetChanged();
    }

    /**
     * Right after the named message, or first when there is none before.
     */
    private int insertionIndex(String previousChildName) {
        if (previousChildName == null) {
            return 0;
        }
        int previous = TopicListAdapter.indexOf(messages, previousChildName);
        // An unknown previous key, such as one that failed to read, puts the message last. With
        // [a, b] and previous "a", the index is 1, between a and b.
        return previous < 0 ? messages.size() : previous + 1;
    }

    /**
     * Index in posting order of the message at the adapter position, counting from the oldest.
     */
    private int messageIndex(int position) {
        // With 3 messages, position 0 gives index 2, the newest, and position 2 gives index 0, the
        // oldest; position 3 is the report.
        return messages.size() - 1 - position;
    }

    @Override
    public int getItemCount() {
        // One extra row for the report, so an empty thread still shows it.
        return messages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked before messageIndex, which would return -1 for this position.
        if (position == messages.size()) {
            return TYPE_THREAD;
        }
        Message message = messages.get(messageIndex(position));
        // Message.type holds the ordinal of Message.Type.
        return message.type == Message.Type.Caption.ordinal() ? TYPE_CAPTION : TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_THREAD:
                return new TopicThreadCellHolder(inflater.inflate(R.layout.cell_topic_thread, parent, false), service);
            case TYPE_CAPTION:
                return new TopicCaptionCellHolder(inflater.inflate(R.layout.cell_topic_caption, parent, false), service);
            default:
                return new TopicCommentCellHolder(inflater.inflate(R.layout.cell_topic_comment, parent, false), service);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TopicThreadCellHolder) {
            ((TopicThreadCellHolder) holder).bindThread(userId, badge, topic);
            return;
        }

        int index = messageIndex(position);
        Message message = messages.get(index);
        // The side comes from the posting index, not the position, so the oldest message takes TOP
        // although it is drawn highest.
        int side = sideOf(index);
        if (holder instanceof TopicCaptionCellHolder) {
            ((TopicCaptionCellHolder) holder).bind(userId, topic, message, side);
        } else {
            ((TopicCommentCellHolder) holder).bindComment(userId, topic, message, side);
        }
    }

    /**
     * Where the message sits in the card of messages: TOP for the oldest, BOTTOM for the newest,
     * CENTER when it is alone, and 0 in between.
     */
    private int sideOf(int index) {
        // With 3 messages, index 0 gives TOP, 1 gives 0 and 2 gives BOTTOM; a single message gives
        // CENTER.
        if (messages.size() == 1) {
            return Gravity.CENTER;
        } else if (index == 0) {
            return Gravity.TOP;
        } else if (index == messages.size() - 1) {
            return Gravity.BOTTOM;
        }
        return 0;
    }
}
