/*
 * Fills the scheduleService field of a ScheduleController from a provider each time injectMembers
 * runs; create wraps a given provider in a new injector.
 */
package com.calvalio.CTPM.core.controller.impl;

import com.calvalio.CTPM.core.service.ScheduleBusinessService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector. It fills ScheduleController.scheduleService from the provider on each
 * inject call.
 */
public final class ScheduleControllerFactory implements MembersInjector<ScheduleController> {
    private final Provider<ScheduleBusinessService> scheduleServiceProvider;

    public ScheduleControllerFactory(Provider<ScheduleBusinessService> scheduleServiceProvider) {
        // This is checked only when assertions are enabled; otherwise a null provider fails later,
        // at injectMembers.
        assert scheduleServiceProvider != null;
        this.scheduleServiceProvider = scheduleServiceProvider;
    }

    public static MembersInjector<ScheduleController> create(Provider<ScheduleBusinessService> scheduleServiceProvider) {
        return new ScheduleControllerFactory(scheduleServiceProvider);
    }

    @Override
    public void injectMembers(ScheduleController instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on every call, so the provider decides whether controllers share
        // one service.
        instance.scheduleService = scheduleServiceProvider.get();
    }
}
