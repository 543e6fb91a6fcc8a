/*
 * Dependency module whose provider methods each build a new ScheduleController, handed out as a
 * CoreComponent, or a new ScheduleBusinessService on every call; DataStoreFactory and
 * ScheduleServiceFactory call these methods.
 */
package com.calvalio.CTPM;

import com.calvalio.CTPM.core.controller.CoreComponent;
import com.calvalio.CTPM.core.controller.impl.ScheduleController;
import com.calvalio.CTPM.core.service.ScheduleBusinessService;

import dagger.Provides;

public class AppModule {
    TransitApp app;

    public AppModule(TransitApp app) {
        this.app = app;
    }

    @Provides
    public CoreComponent provideDataStore() {
        return new ScheduleController();
    }

    @Provides
    public ScheduleBusinessService provideScheduleService() {
        return new ScheduleBusinessService();
    }
}
