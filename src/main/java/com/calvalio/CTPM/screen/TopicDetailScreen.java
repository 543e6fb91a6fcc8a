/*
 * Topic detail screen that takes a serialized topic from its arguments and keeps it in sync with
 * the topic's database node while resumed. Each update replaces the stored topic, restores its key
 * and passes it to onTopicChanged. A deleted topic makes the screen go back.
 */
package com.calvalio.CTPM.screen;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.calvalio.CTPM.model.Topic;

/**
 * Shows one topic, kept live from the database between onResume() and onStop(); the topic comes
 * from the "topic" argument.
 */
public abstract class TopicDetailScreen extends LiveScreen {
    private Topic topic;
    private DatabaseReference topicRef;

    public TopicDetailScreen(int layoutId) {
        super(layoutId);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle.containsKey("topic")) {
            topic = (Topic) bundle.getSerializable("topic");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (topic != null) {
            // onResume can run again before onStop without a matching stop, so the old listener is
            // removed first to keep a single registration.
            if (topicRef != null) {
                topicRef.removeEventListener(topicListener);
            }
            // Uses the topic's Firebase key from the argument, so the argument must carry it.
            topicRef = super.getTopicRef(topic);
            topicRef.addValueEventListener(topicListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (topicRef != null) {
            topicRef.removeEventListener(topicListener);
        }
    }

    public abstract void onTopicChanged(Topic topic);

    private ValueEventListener topicListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Deserialization does not fill the node key, so it is set from the snapshot before
            // subclasses use it.
            topic = dataSnapshot.getValue(Topic.class);
            if (topic != null) {
                topic.setFirebaseKey(dataSnapshot.getKey());
                onTopicChanged(topic);
            } else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public Topic getTopic() {
        return topic;
    }
}
