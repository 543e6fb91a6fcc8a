/*
 * Dagger-style members injector for SchedulesScreen: it holds a provider and, on each injection,
 * assigns the provider's current value to the screen's scheduleRepository field.
 */
package com.calvalio.CTPM.screen;

import com.calvalio.CTPM.core.controller.CoreComponent;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class SchedulesScreenInjector implements MembersInjector {
  private final Provider<CoreComponent> coreComponentProvider;

  @Override
  public void injectMembers(Object instance) {
    // The raw Object is cast, so any instance that is not a SchedulesScreen fails with
    // ClassCastException.
    injectScreen((SchedulesScreen) instance);
  }

  public SchedulesScreenInjector(Provider<CoreComponent> coreComponentProvider) {
    // This check runs only when JVM assertions are enabled.
    assert coreComponentProvider != null;
    this.coreComponentProvider = coreComponentProvider;
  }

  public static MembersInjector<SchedulesScreen> create(Provider<CoreComponent> coreComponentProvider) {
    return new SchedulesScreenInjector(coreComponentProvider);
  }

  public void injectScreen(SchedulesScreen instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so each screen takes whatever the provider returns at
    // that moment.
    instance.scheduleRepository = coreComponentProvider.get();
  }
}
