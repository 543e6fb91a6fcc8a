/*
 * Dagger member injector that sets `ScheduleAdapter`'s `tracker` field from a `Provider`. `create`
 * wraps the constructor, and `injectMembers` rejects a null instance with `NullPointerException`.
 */
package com.calvalio.CTPM.adapter;

import com.calvalio.CTPM.core.controller.CoreComponent;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScheduleAdapterMembersInjector
        implements MembersInjector<ScheduleAdapter> {
    private final Provider<CoreComponent>
            trackerProvider;

    public ScheduleAdapterMembersInjector(Provider<CoreComponent> trackerProvider) {
        // The assert only runs when assertions are enabled; otherwise a null provider is stored
        // and fails later in `injectMembers`.
        assert trackerProvider != null;
        this.trackerProvider = trackerProvider;
    }

    public static MembersInjector<ScheduleAdapter> create(Provider<CoreComponent> trackerProvider) {
        return new ScheduleAdapterMembersInjector(trackerProvider);
    }

    @Override
    public void injectMembers(ScheduleAdapter instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // A value is fetched from the provider on every injection.
        instance.tracker = trackerProvider.get();
    }
}
