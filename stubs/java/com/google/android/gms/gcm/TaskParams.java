// Stand-in for Google Play services GCM: com.google.android.gms.gcm.TaskParams (not served by any registry).
package com.google.android.gms.gcm;

/**
 * What onRunTask is given for the task being run; the app reads none of it.
 */
public class TaskParams {
}
