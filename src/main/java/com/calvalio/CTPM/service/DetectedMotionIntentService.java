/*
 * Receives activity-recognition intents on the IntentService worker thread, maps each probable
 * activity's numeric type to a MotionDetection type, and for each detection above the confidence
 * threshold both posts an event and hands the type's ordinal to TransitLib on the computation
 * scheduler.
 */
package com.calvalio.CTPM.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.util.MotionDetection;

import io.reactivex.Completable;

import org.greenrobot.eventbus.EventBus;

public class DetectedMotionIntentService extends IntentService {
    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result != null && result.getProbableActivities() != null) {
            // Every probable activity is examined, so one intent can produce several events.
            for (final DetectedActivity detectedActivity : result.getProbableActivities()) {
                MotionDetection.Type type;
                switch (detectedActivity.getType()) {
                    case 0:
                        type = MotionDetection.Type.AUTOMOTIVE;
                        break;
                    case 1:
                        type = MotionDetection.Type.CYCLING;
                        break;
                    case 2:
                    // Codes 2, 7 and 8 all collapse to WALKING; codes not listed fall to UNKNOWN.
                    case 7:
                    case 8:
                        type = MotionDetection.Type.WALKING;
                        break;
                    case 3:
                        type = MotionDetection.Type.STILL;
                        break;
                    default:
                        type = MotionDetection.Type.UNKNOWN;
                        break;
                }
                final MotionDetection.Type motionType = type;
                // Only confident detections are reported
                if (detectedActivity.getConfidence() > 50) {
                    EventBus.getDefault().post(new MotionDetection.MotionDetected(motionType, detectedActivity.getConfidence()));
                    // The ordinal is passed, so reordering the MotionDetection.Type constants
                    // changes the value TransitLib receives.
                    Completable.fromAction(() -> TransitLib.getInstance(DetectedMotionIntentService.this).userDidChangeMotionType(motionType.ordinal())).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe();
                }
            }
        }
    }

    public DetectedMotionIntentService() {
        super("DetectedMotionIntentService");
    }
}
