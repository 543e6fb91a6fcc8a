package com.calvalio.CTPM.model.pbsc;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One tax line of a pass price: its name, the amount charged and the rate.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class PlanTax {
    /**
     * An empty or null name marks a tax the fee sum does not carry.
     */
    private String name;
    private double amount;
    private double rate;

    /**
     * A tax the fee sum does not carry comes with an empty name, and is not shown.
     */
    public boolean isEnabled() {
        // A null name counts as disabled as well as the empty one.
        return name != null && name.length() > 0;
    }
}
