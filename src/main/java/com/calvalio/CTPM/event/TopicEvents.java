/*
 * Defines events about topics and their messages: clearing or removing topics, toggling a
 * subscription, marking a message with a read flag, selecting or following a topic, and pairing a
 * topic with a message. TopicCleared and TopicRemoved carry no fields, so they name no topic. All
 * fields here are not final, so receivers can change them.
 */
package com.calvalio.CTPM.event;

import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Topic;

public class TopicEvents {
    public static class TopicCleared {}

    public static class TopicRemoved {}

    public static class TopicToggled {
        public Topic topic;
        public boolean subscribed;

        public TopicToggled(Topic topic, boolean subscribed) {
            this.topic = topic;
            this.subscribed = subscribed;
        }
    }

    public static class MessageRead {
        public Message message;
        public boolean read;

        public MessageRead(Message message, boolean read) {
            this.message = message;
            this.read = read;
        }
    }

    public static class TopicSelected {
        public Topic topic;

        public TopicSelected(Topic topic) {
            this.topic = topic;
        }
    }

    public static class TopicMessage {
        public Topic topic;
        public Message message;

        public TopicMessage(Topic topic, Message message) {
            this.topic = topic;
            this.message = message;
        }
    }

    public static class TopicFollowed {
        public Topic topic;

        public TopicFollowed(Topic topic) {
            this.topic = topic;
        }
    }
}
