package com.calvalio.CTPM;

import android.app.Application;

import com.amplitude.api.Amplitude;

/**
 * The application. It builds the schedules graph once, at start, and hands it out to the classes
 * that inject themselves (SchedulesScreen, ScheduleAdapter, ScheduleController). It also gives
 * Amplitude its context and key, without which every analytics event is dropped.
 */
public class TransitApp extends Application {
    private static TransitApp instance;
    private static SchedulesInjector appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs before any activity, service or receiver is created, so they
        // find the component set. Content providers start earlier and would see null.
        appComponent = SchedulesComponent.builder().setAppModule(new AppModule(this)).build();
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key));
    }

    /**
     * The running application, for code that has no Context of its own; null before onCreate.
     */
    public static TransitApp getInstance() {
        return instance;
    }

    /**
     * The schedules component; null before the application's onCreate has run.
     */
    public static SchedulesInjector getAppComponent() {
        return appComponent;
    }
}
