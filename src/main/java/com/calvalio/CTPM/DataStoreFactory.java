/*
 * Provider that calls AppModule.provideDataStore on every get(); SchedulesComponent wraps it in
 * DoubleCheck so that only one instance is kept.
 */
package com.calvalio.CTPM;

import com.calvalio.CTPM.core.controller.CoreComponent;

import dagger.internal.Factory;

public final class DataStoreFactory implements Factory<CoreComponent> {
    private final AppModule module;

    public DataStoreFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public CoreComponent get() {
        return provideDataStore();
    }

    public CoreComponent provideDataStore() {
        // A null from the module throws NullPointerException with this message instead of being
        // passed on.
        return dagger.internal.Preconditions.checkNotNull(
                module.provideDataStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<CoreComponent> create(AppModule module) {
        return new DataStoreFactory(module);
    }
}
