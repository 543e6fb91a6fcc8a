package com.calvalio.CTPM.adapter;

/**
 * An adapter that shows one service and can be handed a newer copy of it when its cell is rebound.
 */
public interface ServiceConsumer<T> {
    /**
     * Each call hands over the newer copy, shown in place of the previous one.
     */
    void setService(T service);
}
