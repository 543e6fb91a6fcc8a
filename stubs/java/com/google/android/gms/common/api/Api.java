// Stand-in for Google Play services base: com.google.android.gms.common.api.Api (not served by any registry).
package com.google.android.gms.common.api;

/**
 * Names one Play services API that a {@link GoogleApiClient} is built with.
 */
public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
