package com.calvalio.CTPM.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.util.MotionDetection;

import io.reactivex.a_2;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns activity recognition results into motion events and reports each motion type to the native
 * library.
 */
public class DetectedMotionIntentService extends IntentService {
    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.b(intent);
        if (result != null && result.a() != null) {
            for (final DetectedActivity detectedActivity : result.a()) {
                MotionDetection.Type type;
                // Codes 2, 7 and 8 all count as walking; codes not listed map to UNKNOWN.
                switch (detectedActivity.a()) {
                    case 0:
                        type = MotionDetection.Type.AUTOMOTIVE;
                        break;
                    case 1:
                        type = MotionDetection.Type.CYCLING;
                        break;
                    case 2:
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
                if (detectedActivity.b() > 50) {
                    EventBus.a().d(new MotionDetection.MotionDetected(motionType, detectedActivity.b()));
                    // The library call runs on a background scheduler, so it never blocks the
                    // intent worker thread.
                    a_2.a(() -> TransitLib.getInstance(DetectedMotionIntentService.this).userDidChangeMotionType(motionType.ordinal())).a(io.reactivex.f.a.a()).j_();
                }
            }
        }
    }

    public DetectedMotionIntentService() {
        super("DetectedMotionIntentService");
    }
}
