/*
 * Carries the content and options of one local notification, including spoken text and vibration.
 * Lombok @Data adds accessors, equals, hashCode and toString. The explicit constructor is the only
 * way to create one.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

import lombok.Data;

@Data
public class LocalNotification implements Serializable {
    private static final long serialVersionUID = -1000376986408565644L;
    private String title;
    private String body;
    private String soundName;
    private String payload;
    private String speechString;
    private String category;
    private boolean speechText;
    private boolean shouldVibrate;

    /**
     * Parameters map to fields under other names: text is stored as body, json as payload, voice
     * as speechString and shouldReadOutLoud as speechText.
     */
    public LocalNotification(String title, String text, String notificationAudio, String json, String voice, boolean shouldReadOutLoud, boolean shouldVibrate) {
        this.title = title;
        this.body = text;
        this.soundName = notificationAudio;
        this.payload = json;
        this.speechString = voice;
        // Every instance built here starts in this category, and only the setter can change it.
        this.category = "riding-mode";
        this.speechText = shouldReadOutLoud;
        this.shouldVibrate = shouldVibrate;
    }
}
