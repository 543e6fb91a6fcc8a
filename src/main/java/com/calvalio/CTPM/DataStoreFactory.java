package com.calvalio.CTPM;

import com.calvalio.CTPM.core.controller.CoreComponent;

import dagger.internal.b;

/**
 * Supplies the module's CoreComponent and rejects a null; SchedulesComponent wraps this so the
 * instance is shared.
 */
public final class DataStoreFactory implements b<CoreComponent> {
    private final AppModule module;

    public DataStoreFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public CoreComponent b() {
        return provideDataStore();
    }

    public CoreComponent provideDataStore() {
        return dagger.internal.c.a(
                module.provideDataStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static b<CoreComponent> create(AppModule module) {
        return new DataStoreFactory(module);
    }
}
