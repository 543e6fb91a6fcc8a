package com.calvalio.CTPM;

import com.calvalio.CTPM.core.service.ScheduleBusinessService;

import dagger.internal.b;

/**
 * Supplies a new ScheduleBusinessService on every request, and rejects a null from the module.
 */
public final class ScheduleServiceFactory implements b<ScheduleBusinessService> {
    private final AppModule module;

    public ScheduleServiceFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public ScheduleBusinessService b() {
        return provideScheduleService();
    }

    public ScheduleBusinessService provideScheduleService() {
        return dagger.internal.c.a(
                module.provideScheduleService(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static b<ScheduleBusinessService> create(AppModule module) {
        return new ScheduleServiceFactory(module);
    }
}
