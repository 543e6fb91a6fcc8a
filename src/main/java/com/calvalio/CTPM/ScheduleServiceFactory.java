/*
 * Provider that calls AppModule.provideScheduleService on every get(). SchedulesComponent uses it
 * without caching, so each request yields a new ScheduleBusinessService.
 */
package com.calvalio.CTPM;

import com.calvalio.CTPM.core.service.ScheduleBusinessService;

import dagger.internal.Factory;

public final class ScheduleServiceFactory implements Factory<ScheduleBusinessService> {
    private final AppModule module;

    public ScheduleServiceFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public ScheduleBusinessService get() {
        return provideScheduleService();
    }

    public ScheduleBusinessService provideScheduleService() {
        // A null from the module fails here with NullPointerException rather than reaching an
        // injection site.
        return dagger.internal.Preconditions.checkNotNull(
                module.provideScheduleService(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ScheduleBusinessService> create(AppModule module) {
        return new ScheduleServiceFactory(module);
    }
}
