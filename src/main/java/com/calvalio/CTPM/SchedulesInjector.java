/*
 * Injection contract implemented by SchedulesComponent: each method fills the injectable members
 * of an instance of the named type that was created elsewhere.
 */
package com.calvalio.CTPM;

import com.calvalio.CTPM.adapter.ScheduleAdapter;
import com.calvalio.CTPM.core.controller.impl.ScheduleController;
import com.calvalio.CTPM.screen.SchedulesScreen;

public interface SchedulesInjector {
    void injectController(ScheduleController controller);
    void injectScreen(SchedulesScreen screen);
    void injectAdapter(ScheduleAdapter adapter);
}
