package com.calvalio.CTPM.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.calvalio.CTPM.model.cpp.LocalNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the riding notifications out loud with the platform's text-to-speech engine. The engine is
 * started on first use; what is asked for before it is ready is spoken once it is.
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener {
    private static TextToSpeechManager instance;

    private final Context context;
    private TextToSpeech textToSpeech;
    private boolean ready;
    private boolean failed;
    private final List<String> pending = new ArrayList<>();
    private int utteranceCount;

    private TextToSpeechManager(Context context) {
        // The application context keeps the process-wide instance from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized TextToSpeechManager getInstance(Context context) {
        if (instance == null) {
            instance = new TextToSpeechManager(context);
        }
        return instance;
    }

    /**
     * Speaks the notification's speech text, or when it has none, its title and body without
     * markup. It is queued after what is being said.
     */
    public synchronized void speakNotification(LocalNotification notification) {
        // Once initialization has failed, requests are dropped for the life of the process. The
        // engine is never recreated.
        if (notification == null || failed) {
            return;
        }
        String text = notification.getSpeechString();
        if (NumberFormatUtils.isEmpty(text)) {
            String title = RichTextUtils.stripMarkupTags(notification.getTitle(), context);
            String body = RichTextUtils.stripMarkupTags(notification.getBody(), context);
            // Title and body are joined with ". ", e.g. "Next stop" and "Main St" give "Next stop.
            // Main St". When one is empty, only the other is spoken.
            text = NumberFormatUtils.isEmpty(body) ? title : (NumberFormatUtils.isEmpty(title) ? body : title + ". " + body);
        }
        if (NumberFormatUtils.isEmpty(text)) {
            return;
        }
        if (ready) {
            speak(text);
        } else {
            pending.add(text);
            // The engine is created only once. Requests made while it initializes just join
            // pending.
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(context, this);
            }
        }
    }

    /**
     * Stops what is being said and drops what is waiting.
     */
    public synchronized void stopSpeaking() {
        pending.clear();
        // Before the engine is ready nothing is being spoken, so clearing pending is all there is
        // to do.
        if (textToSpeech != null && ready) {
            textToSpeech.stop();
        }
    }

    /**
     * Synchronized with speakNotification, so a text queued during initialization is either in
     * pending here or spoken directly once ready.
     */
    @Override
    public synchronized void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int language = textToSpeech.setLanguage(Locale.getDefault());
            if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Falls back to US English when the device language is unavailable. The result of
                // this second call is not checked.
                textToSpeech.setLanguage(Locale.US);
            }
            ready = true;
            for (String text : pending) {
                speak(text);
            }
        } else {
            failed = true;
            textToSpeech = null;
        }
        // Cleared in both branches. After a failure, the queued texts are dropped unspoken.
        pending.clear();
    }

    private void speak(String text) {
        // QUEUE_ADD keeps earlier utterances playing. Ids run notification-1, notification-2 and
        // so on, per instance.
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "notification-" + (++utteranceCount));
    }
}
