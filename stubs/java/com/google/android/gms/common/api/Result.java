// Stand-in for Google Play services base: com.google.android.gms.common.api.Result (not served by any registry).
package com.google.android.gms.common.api;

/**
 * The result of a Play services call.
 */
public interface Result {
}
