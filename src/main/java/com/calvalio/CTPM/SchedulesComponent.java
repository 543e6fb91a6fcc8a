/*
 * Injector, built from an AppModule, that fills the dependencies of ScheduleController,
 * SchedulesScreen and ScheduleAdapter instances. initialize creates the two providers first, then
 * the members injectors that read from them. The CoreComponent provider is memoized and shared by
 * the screen and adapter injectors, so both get the same instance for the life of this component.
 * Controllers draw from the schedule service provider, which does not cache.
 */
package com.calvalio.CTPM;

import com.calvalio.CTPM.adapter.ScheduleAdapter;
import com.calvalio.CTPM.adapter.ScheduleAdapterMembersInjector;
import com.calvalio.CTPM.core.controller.CoreComponent;
import com.calvalio.CTPM.core.controller.impl.ScheduleController;
import com.calvalio.CTPM.core.controller.impl.ScheduleControllerFactory;
import com.calvalio.CTPM.core.service.ScheduleBusinessService;
import com.calvalio.CTPM.screen.SchedulesScreen;
import com.calvalio.CTPM.screen.SchedulesScreenInjector;

public final class SchedulesComponent implements SchedulesInjector {
    private javax.inject.Provider<CoreComponent> dataStoreProvider;
    private javax.inject.Provider<ScheduleBusinessService> scheduleServiceProvider;
    private dagger.MembersInjector<ScheduleController> scheduleControllerInjector;
    private dagger.MembersInjector<SchedulesScreen> schedulesScreenInjector;
    private dagger.MembersInjector<ScheduleAdapter> adapterInjector;

    private SchedulesComponent(Builder builder) {
        assert builder != null;
        this.initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        // DoubleCheck keeps the first result and returns it thread-safely on later calls.
        this.dataStoreProvider = dagger.internal.DoubleCheck.provider(DataStoreFactory.create(builder.appModule));
        this.scheduleServiceProvider = ScheduleServiceFactory.create(builder.appModule);
        this.scheduleControllerInjector = ScheduleControllerFactory.create(scheduleServiceProvider);
        this.schedulesScreenInjector = SchedulesScreenInjector.create(dataStoreProvider);
        this.adapterInjector = ScheduleAdapterMembersInjector.create(dataStoreProvider);
    }

    @Override
    public void injectController(ScheduleController controller) {
        scheduleControllerInjector.injectMembers(controller);
    }

    @Override
    public void injectScreen(SchedulesScreen screen) {
        schedulesScreenInjector.injectMembers(screen);
    }

    @Override
    public void injectAdapter(ScheduleAdapter adapter) {
        adapterInjector.injectMembers(adapter);
    }

    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException if setAppModule was never called; a null passed to
         * setAppModule already fails there with NullPointerException.
         */
        public SchedulesInjector build() {
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            return new SchedulesComponent(this);
        }

        public Builder setAppModule(AppModule appModule) {
            this.appModule = dagger.internal.Preconditions.checkNotNull(appModule);
            return this;
        }
    }
}
