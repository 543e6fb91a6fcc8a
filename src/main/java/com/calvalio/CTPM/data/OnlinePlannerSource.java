package com.calvalio.CTPM.data;

import android.content.Context;

/**
 * The HTTP source of the background tasks (routing and route lookups). It never answers from the
 * cache, since plans and routes change with time; getLastUrl gives the last request URL, which
 * BaseTask logs when a routing request fails.
 */
public class OnlinePlannerSource extends BaseOnlineSource {
    public OnlinePlannerSource(Context context) {
        // false keeps every answer off the cache, yet the context still installs the shared cache
        // for other sources.
        super(context, false);
    }
}
